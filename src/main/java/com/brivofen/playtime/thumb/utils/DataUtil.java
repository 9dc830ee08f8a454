/*
 * Deletes a file by path; the result is false also when deletion fails.
 */
package com.brivofen.playtime.thumb.utils;

import java.io.File;

public class DataUtil {

	/**
	 * 删除文件，文件不存在时返回false
	 */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
