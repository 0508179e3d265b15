package com.dranotia.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * This class will take a storage size and place it into a larger units if the
 * size in the original units is too large for reasonable display or fit the
 * displayed size to a specific number of decimal places.
 */
public class StorageSize extends NumberFormat {
	
	/** The number of bytes in a kilobyte. */
	public static final double ONE_KB = 1024D;
	/** The number of bytes in a megabyte. */
	public static final double ONE_MB = 1048576D;
	/** The number of bytes in a gigabyte. */
	public static final double ONE_GB = 1073741824D;
	/** The number of bytes in a terrabyte. */
	public static final double ONE_TB = 1.0995116277E12;
	
	
	/** The value and units as it was originally passed. */
	private double _initialValue;
	
	/** The original value scaled to the correct size. */
	private double _normalizedValue;
	
	/** The units suffix appended to the formatted value. */
	private String _suffix = new String();
	
	
	/**
	 * Calling getString() will present a string with the original number
	 * followed by the bytes suffix.
	 * 
	 * @return A String with the original number and the bytes suffix.
	 */
	public String getString() {
        return format(_initialValue) + " " + LabelResourceManager.getLabelResource("Label").getString("Bytes");
    }
	
	/**
	 * Calling getNormalizedString() will present a string with the scaled
	 * number followed by the units suffix.
	 * 
	 * @return A String with the scaled number and the units suffix.
	 */
	public String getNormalizedString() {
        return format(_normalizedValue) + _suffix;
    }
	
	/**
	 * Formats a double and appends it to a StringBuffer, cut to the maximum
	 * number of fraction digits.
	 */
	public StringBuffer format(double d, StringBuffer buffer, FieldPosition position) {
		// The value is appended with Double.toString and then cut, not rounded, to the maximum
		// fraction digits; for example 23.744140625 with 4 digits becomes 23.7441.
		buffer.append(new Double(d));
		int pos = new String(buffer).lastIndexOf('.')+(getMaximumFractionDigits());
		// With zero fraction digits the decimal point is dropped too, so 5.0 becomes 5. A value
		// Double prints in exponent form, such as 1.0E7, is cut at its own point, so the exponent
		// can be lost.
		pos += getMaximumFractionDigits() > 0?1:0;
		if (buffer.length() > pos) buffer.setLength(pos);
		return buffer;
    }
	
	/**
	 * Formats a long and appends it to a StringBuffer.
	 */
	public StringBuffer format(long number, StringBuffer buffer, FieldPosition pos) {
        return format((double)number, buffer, pos);
    }
	
	/**
	 * Parses the whole string as a long; the position is ignored.
	 */
	public Number parse(String string, ParsePosition position) {
        // The position is neither read nor advanced, and a string that is not a whole number
        // throws NumberFormatException.
        return new Long(string);
    }
	
	/**
	 * Creates a new StorageSize object for a byte count. The value is scaled
	 * to the largest unit (KB, MB, GB or TB) it reaches and formatted with the
	 * given number of decimal places; for example 24314 bytes with a
	 * precision of 4 is normalized to "23.7441 KB".
	 * 
	 * @param value is the value of the starting data in bytes
	 * @param precision is the number of decimal places after the number
	 * @param suffixThreshold the units suffix is only added when the value is above this
	 */
	public StorageSize(long value, int precision, double suffixThreshold) {
        _initialValue = value;
        setMinimumFractionDigits(precision);
        setMaximumFractionDigits(precision);
        
        LabelResource resource = LabelResourceManager.getLabelResource("Label");
        // The largest unit the value reaches is chosen, so 1048576 bytes becomes 1.0 in MB, not
        // 1024 KB.
        if (_initialValue >= ONE_TB) {
            _normalizedValue = _initialValue / ONE_TB;
            // only add a suffix above the threshold
            if (_initialValue > suffixThreshold) _suffix = new StringBuffer(" ").append(resource.getString("TB")).toString();
        } else if (_initialValue >= ONE_GB) {
            _normalizedValue = _initialValue / ONE_GB;
            // only add a suffix above the threshold
            if (_initialValue > suffixThreshold) _suffix = new StringBuffer(" ").append(resource.getString("GB")).toString();
        } else if (_initialValue >= ONE_MB) {
            _normalizedValue = _initialValue / ONE_MB;
            // only add a suffix above the threshold
            if (_initialValue > suffixThreshold) _suffix = new StringBuffer(" ").append(resource.getString("MB")).toString();
        } else if (_initialValue >= ONE_KB) {
            _normalizedValue = _initialValue / ONE_KB;
            // only add a suffix above the threshold
            if (_initialValue > suffixThreshold) _suffix = new StringBuffer(" ").append(resource.getString("KB")).toString();
        } else {
            _normalizedValue = _initialValue;
            // Below one kilobyte the byte suffix is always added, whatever the threshold; above it
            // the unit suffix is left empty unless the byte count exceeds suffixThreshold.
            _suffix = new StringBuffer(" ").append(resource.getString("Bytes")).toString();
        }
    }
}
