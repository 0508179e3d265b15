package com.dranotia.util;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.StringElem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File store utilities.
 *
 */
public class FileStore {
	OutputConduit _conduit;
	int _progress;
	int _length;
	boolean _finished;

	/**
	 * Put a file into storage
	 * @param file File to put.
	 * @param fileName Storage file name.
	 * @throws MethodException If the file cannot be put.
	 */
	public void putFile(File file, String fileName) throws MethodException {
		try {
			FileInputStream fileinputstream = new FileInputStream(file);
			MapElem mapelem = new MapElem();
			mapelem.addChild("fileName", new StringElem(fileName));
			Element element = _conduit.callMethod("fileStore", "startPutTransaction", (new ListElem()).add(mapelem));
			Element element2 = element.getChild("transactionId");
			int transferSize = element.getChild("transferSize").intValue();
			long length = file.length();
			start();
			advanceProgress();
			// Progress length is the chunk count; progress counts the start step and each chunk, so
			// it passes the length with the last chunk. Example: 10000 bytes with transferSize 4096
			// gives 9999/4096+1 = 3, and 4096 bytes give 1.
			setLength(transferSize > length ? 1 : (int)((length - 1) / (long)transferSize) + 1);
			long bytesRead;

			for (bytesRead = 0L; bytesRead < length; bytesRead += transferSize) {
				// The last chunk is trimmed to the bytes remaining, so no padding is sent.
				byte abyte0[] = new byte[Math.min(transferSize, (int)(length - bytesRead))];
				// A single read may return fewer bytes than requested.
				fileinputstream.read(abyte0);
				MapElem keys = new MapElem();
				keys.addChild("transactionId", element2);
				keys.addChild("data", new ObjectElem(abyte0));
				_conduit.callMethod("fileStore", "putNext", (new ListElem()).add(keys));
				advanceProgress();
			}

			fileinputstream.close();
		} catch (Exception ex) {
			// Any failure, including a bad transferSize, is reported as a MethodException without
			// the cause.
			throw new MethodException(null, "putFile", null, null);
		}
	}

	/**
	 * Get a file to memory
	 * @param fileName Storage file name.
	 * @return The data for a file
	 * @throws MethodException If the file cannot be read.
	 */
	public byte[] getFile(String fileName) throws MethodException {
		byte abyte1[] = {};

		try {
			MapElem keys = new MapElem();
			keys.addChild("fileName", new StringElem(fileName));
			Element element1 = _conduit.callMethod("fileStore", "startGetTransaction", (new ListElem()).add(keys));
			int recvBufferSize = element1.getChild("transferSize").intValue();
			Element element2 = element1.getChild("transactionId");
			// This length is the name's character count, not the file size, so progress length is
			// only an estimate.
			long length = fileName.length();
			start();
			advanceProgress();
			setLength(recvBufferSize > length ? 2 : (int)(length / (long)recvBufferSize) + 1);
			byte[] data;

			// A chunk shorter than the transfer size marks the end of the file
			do {
				keys = new MapElem();
				keys.addChild("transactionId", element2);
				data = (byte[])_conduit.callMethod("fileStore", "getNext", (new ListElem()).add(keys)).objectValue();
				byte abyte3[] = abyte1;
				abyte1 = new byte[abyte3.length + data.length];

				int i;

				for (i = 0; i < abyte3.length; i++) {
					abyte1[i] = abyte3[i];
				}

				for (i = 0; i < data.length; i++) {
					abyte1[abyte3.length + i] = data[i];
				}

				advanceProgress();
			} while (data.length == recvBufferSize);
		} catch (Exception ex) {
			throw new MethodException(null, "getFile", null, null);
		}

		return abyte1;
	}

	/**
	 * Copy a file from storage
	 * @param fileName Storage file name.
	 * @param file The destination file.
	 * @throws MethodException If the file cannot be copied.
	 */
	public void copyFile(String fileName, File file) throws MethodException {
		try {
			MapElem keys = new MapElem();
			keys.addChild("fileName", new StringElem(fileName));
			Element element1 = _conduit.callMethod("fileStore", "startGetTransaction", (new ListElem()).add(keys));
			int transferSize = element1.getChild("transferSize").intValue();

			Element element2 = element1.getChild("transactionId");

			long length = fileName.length();
			BufferedOutputStream bufferedwriter = new BufferedOutputStream(new FileOutputStream(file.getCanonicalPath()));
			start();
			advanceProgress();
			setLength(transferSize > length ? 2 : (int)(length / (long)transferSize) + 1);
			byte[] fileData;

			do {
				keys = new MapElem();
				keys.addChild("transactionId", element2);

				try {
					fileData = (byte[])_conduit.callMethod("fileStore", "getNext", (new ListElem()).add(keys)).objectValue();
				} catch (MethodException e) {
					bufferedwriter.close();
					throw new MethodException(null, "copyFile", (new ListElem()).add(new StringElem("read")), e);
				}

				try {
					for (int i = 0; i < fileData.length; i++) {
						bufferedwriter.write(fileData[i]);
					}
				} catch (IOException exception) {
					throw new MethodException(null, "copyFile", (new ListElem()).add(new StringElem("write")), exception);
				}

				advanceProgress();
			} while (fileData.length == transferSize);

			try {
				bufferedwriter.flush();
				bufferedwriter.close();
			} catch (IOException e) {
				throw new MethodException(null, "copyFile", (new ListElem()).add(new StringElem("write")), e);
			}
		} catch (Exception e) {
			throw new MethodException(null, "copyFile", null, e);
		}
	}

	/**
	 * Delete a file from storage
	 * @param fileName Storage file name.
	 * @throws MethodException If the file cannot be deleted.
	 */
	public void deleteFile(String fileName) throws MethodException {
		try {
			_conduit.callMethod("fileStore", "deleteFile", (new ListElem()).add(new StringElem(fileName)));
		} catch (Exception ex) {
			throw new MethodException(null, "deleteFile", null, null);
		}
	}

	/**
	 * Get the current transfer progress
	 * @return The current progress.
	 */
	public int getProgress() {
		return _progress;
	}

	public void start() {
		_progress = 0;
		_finished = false;
	}

	/**
	 * Whether the operation has finished
	 * @return True if finished, false otherwise.
	 */
	public boolean isFinished() {
		return _finished;
	}

	public void advanceProgress() {
		_progress++;

		// Finished is only set once progress passes the length, i.e. after length+1 advances, and
		// never while length is 0.
		if (_progress > _length && _length > 0) {
			_finished = true;
		}

	}

	public int length() {
		return _length;
	}

	private void setLength(int length) {
		_length = length;
	}

	/**
	 * Create a file store delegate
	 * @param source The output conduit.
	 */
	public FileStore(OutputConduit source) {
		_progress = 0;
		_length = 0;
		_finished = false;
		_conduit = source;
	}
}
