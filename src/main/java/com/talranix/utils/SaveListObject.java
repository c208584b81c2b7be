/*
 * Writes one object to a file with Java serialization and reads it back. Both methods are
 * synchronized on the singleton, so a save and a read through it never overlap.
 */
package com.talranix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 以 Java 序列化把对象存入文件 / 从文件读出
 */
public class SaveListObject {
	private static SaveListObject saveListObject;

	public static synchronized SaveListObject getInstance() {
		if (saveListObject == null) {
			saveListObject = new SaveListObject();
		}
		return saveListObject;
	}

	/** 保存对象，失败时不做处理 */
	public synchronized void saveObject(File file, Object object) {
		if (file == null) {
			return;
		}
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(object);
			oos.close();
		} catch (Exception e) {
			// A failed write, for example of an object that is not Serializable, deletes the file
			// so that a later openObject returns null instead of reading a partial stream.
			file.delete();
		}
	}

	/** 读出对象，文件不存在或无法读取时返回 null */
	public synchronized Object openObject(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			Object object = ois.readObject();
			ois.close();
			return object;
		} catch (Exception e) {
			return null;
		}
	}
}
