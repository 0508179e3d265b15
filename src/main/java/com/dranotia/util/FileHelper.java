package com.dranotia.util;

import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

public final class FileHelper {
	private static final FileHelper INSTANCE = new FileHelper();
	public static final int VALID = 0;
	public static final int INVALID_NON_EXISTENT = 1;
	public static final int INVALID_EMPTY = 2;

	/**
	 * Gets a FileHelper instance
	 * @return A FileHelper instance
	 */
	public static FileHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether a file is valid
	 * @param file File to check
	 * @return Result code. See VALID, INVALID_NON_EXISTENT and INVALID_EMPTY.
	 */
	public int isFileValid(File file) {
		int validation = VALID;

		if (!file.exists()) {
			validation = INVALID_NON_EXISTENT;
		} else if (file.length() <= 0L) {
			validation = INVALID_EMPTY;
		}

		return validation;
	}

	/**
	 * Gets the extension of a file
	 * @param fileName File to check
	 * @return File extension
	 */
	public String getExtension(String fileName) {
		// With no dot, lastIndexOf is -1, so the whole name is returned.
		return fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
	}

	/**
	 * Gets the base name of a file
	 * @param fileName File to check
	 * @return File base name
	 */
	public String getBaseName(String fileName) {
		// Cuts at the first dot, so "a.tar.gz" gives "a"; a name with no dot throws
		// StringIndexOutOfBoundsException.
		return fileName.substring(0, fileName.indexOf('.'));
	}

	/**
	 * Prompts a user to confirm overwriting an existing file
	 * @param file File to check
	 * @param reference Reference component for dialog placement
	 * @return The option chosen by the user, as returned by JOptionPane.showConfirmDialog
	 */
	public int confirmOverwrite(File file, Component reference) {
		// Option type 0 is YES_NO_OPTION and message type 3 is QUESTION_MESSAGE.
		return JOptionPane.showConfirmDialog(reference, MessageFormat.format(LabelResourceManager.getLabelResource("Label")
				.getString("FileExists"), file.getName()), LabelResourceManager.getLabelResource("Label").getString("ConfirmFileReplace"),
				0, 3);
	}

	private FileHelper() {
	}
}
