/*
 * Places one image of a printer picture, shown only when its condition matches the current feature
 * and status strings. check decides whether a given index matches. On a match it records the
 * caller's current offset under that index, advances that offset by the image's incremental step,
 * and returns the image bounds. paint draws only the indexes that check recorded, so the expected
 * order is clear, then check, then paint. One constructor reads the settings from resource-bundle
 * keys under a prefix; the other takes them directly.
 */
package com.dranotia.clientui.device.printer.graphic;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

class PrinterImage {

    Image _image;

    Point _upperLeft;

    String _condition;

    /**
     * Index to the offset recorded for it by check; clear empties it before a fresh pass.
     */
    HashMap _offsets = new HashMap(2);
    Point _incrementalOffset;

    int[] _indexRange;

    /**
     * The condition is split on ";" and ":" into alternating type and data tokens, for example
     * "F:DUPLEXER;S:*Jam". Type "F" tests feats and any other type tests stat. A leading "!"
     * negates the test. Without a "*" at an end, data is wrapped in ";" delimiters, so "DUPLEXER"
     * must occur as ";DUPLEXER;" in feats, whereas "*Jam" only needs "Jam;". An empty condition
     * yields no tokens, so the image matches.
     */
    protected Rectangle check(int index, Point offset,
                                                String feats, String stat) {

        if (index >= _indexRange[0] && index <= _indexRange[1]) {

            boolean check = true;
            // ? is replaced by the first digit of the index
            StringTokenizer values = new StringTokenizer(_condition.
                                                    replace('?',
                                                    (new Integer(index)).
                                                   toString().
                                                   charAt(0)), ";:");
            String type;
            String data;

            boolean negative;
            while (check && values.hasMoreTokens()) {
                type = values.nextToken();
                data = values.nextToken();
                negative = data.charAt(0) == '!';
                if (negative) {
                    data = data.substring(1);
                }
                // wildcards for exact token delimiters
                if (data.charAt(0) == '*') {
                    data = data.substring(1);
                } else {
                    data = ";" + data;
                }
                if (data.charAt(data.length() - 1) == '*') {
                    data = data.substring(0, data.length() - 1);
                } else {
                    data = data + ";";
                }
                if (type.equals("F")) {
                    if (negative) {
                        check &= feats.indexOf(data) != -1 ? false : true;
                    } else {
                        check &= feats.indexOf(data) != -1 ? true : false;
                    }
                } else {
                    if (negative) {
                        check &= stat.indexOf(data) != -1 ? false : true;
                    } else {
                        check &= stat.indexOf(data) != -1 ? true : false;
                    }
                }

            }

            if (check) {
                // A copy is stored because offset is changed below.
                Point p = new Point(offset);
                // Example: with offset (0,0) and an increment of (20,0), index 1 is stored at
                // (0,0), the caller's offset becomes (20,0), and index 2 is stored at (20,0).
                _offsets.put(new Integer(index), p);
                offset.translate(_incrementalOffset.x, _incrementalOffset.y);
                return new Rectangle(_upperLeft.x + p.x,
                                     _upperLeft.y + p.y,
                                     _image.getWidth(null),
                                     _image.getHeight(null));
            }
        }
        // An empty rectangle means no match, and paint will skip this index.
        return new Rectangle();
    }

    protected void clear() {
        _offsets.clear();
    }

    /**
     * offset is the canvas origin in picture coordinates, so an image at picture x 50 with origin
     * x 20 is drawn at x 30.
     */
    protected void paint(Graphics g, Integer index, Point offset) {
        if (_offsets.containsKey(index)) {
            Point p = (Point)_offsets.get(index);
            g.drawImage(_image,
                        _upperLeft.x + p.x - offset.x,
                        _upperLeft.y + p.y - offset.y,
                        null);
        }
    }

    protected PrinterImage(String prefix, int startIndex, int endIndex,
                        HashMap imageMap, ResourceBundle bundle)
                      throws MissingResourceException {

        // The image, point.x and point.y keys are required, and a missing one throws
        // MissingResourceException out of the constructor; the remaining keys have defaults.
        _image = (Image)imageMap.get(bundle.getString(prefix + "image"));
        _upperLeft = new Point(
                   new Integer(bundle.getString(prefix + "point.x")).intValue(),
                   new Integer(bundle.getString(prefix + "point.y")).intValue());
        try {
            _condition = bundle.getString(prefix + "condition");
        } catch (MissingResourceException mre) {
            _condition = "";
        }

        _indexRange = new int[2];
        // If either start or end is missing, both fall back to the given range, even when start
        // was already read.
        try {
            _indexRange[0] = new Integer(bundle.getString(prefix + "start"));
            _indexRange[1] = new Integer(bundle.getString(prefix + "end"));
        } catch (MissingResourceException mre) {
            _indexRange[0] = startIndex;
            _indexRange[1] = endIndex;
        }

        try {
            _incrementalOffset = new Point(
                         new Integer(bundle.getString(prefix + "offset.x")).intValue(),
                         new Integer(bundle.getString(prefix + "offset.y")).intValue());
        } catch(MissingResourceException mre) {
            _incrementalOffset = new Point(0, 0);
        }
    }

    /**
     * The arguments are stored as given; callers should not change the Point or array objects
     * afterwards.
     */
    protected PrinterImage(Image image, Point point, String condition,
                                        Point offset, int[] indexRange) {
        _image = image;
        _upperLeft = point;
        _condition = condition;
        _incrementalOffset = offset;
        _indexRange = indexRange;
    }

}
