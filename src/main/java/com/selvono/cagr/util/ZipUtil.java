/*
 * Extracts zip archives into a directory and compresses a file or folder into a zip. Every
 * extraction path resolves entry names through resolveEntryFile, which rejects any name whose
 * canonical path lies outside the output directory, then creates parent directories and copies the
 * entry bytes. Two unzip variants swallow errors and report success as a boolean. The callback
 * variant reports start, per-entry progress, end or failure through ZipInterface and rethrows. zip
 * walks folders recursively through zipFiles and reports progress by bytes processed.
 */
package com.selvono.cagr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具类
 *
 */
public class ZipUtil {

	private static String TAG = "zipUtil";

	/**
	 * 解压文件
	 * 
	 * @param zipStream
	 * @param outputDirectory
	 * @return 是否解压成功
	 */
	public static boolean unzip(InputStream zipStream, String outputDirectory) {
		// One output stream serves every entry; the finally block closes whichever is still open
		// if a copy fails partway.
		ZipInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new ZipInputStream(zipStream);
			ZipEntry z = in.getNextEntry();

			while (z != null) {

				// The output directory is created on each pass, before any entry is written into
				// it.
				File f = new File(outputDirectory);
				f.mkdirs();

				if (z.isDirectory()) {
					String name = z.getName();
					// Drops the trailing slash of a directory entry, so "img/" resolves to the
					// folder "img".
					name = name.substring(0, name.length() - 1);
					f = resolveEntryFile(outputDirectory, name);
					f.mkdirs();
				} else {
					f = resolveEntryFile(outputDirectory, z.getName());
					checkAndCreateParentDirs(f);
					f.createNewFile();

					out = new FileOutputStream(f);
					int b;
					while (true) {
						// Copies one byte at a time; -1 marks the end of the current entry, not of
						// the archive.
						b = in.read();
						if (b == -1)
							break;
						out.write(b);
					}
					out.close();
				}

				z = in.getNextEntry();
			}
			// Reached only when every entry has been written; a rejected entry name raises
			// IOException and ends in false.
			return true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeOutputStream(out);
			closeInputStream(in);
		}
		return false;

	}

	/**
	 * Parents are created only for a file that does not exist yet; callers ignore the boolean
	 * result.
	 */
	private static boolean checkAndCreateParentDirs(File file) {
		if (!file.exists()) {
			return file.getParentFile().mkdirs();
		}
		return true;
	}

	/**
	 * 根据解压目录和条目名得到目标文件, 目标文件必须位于解压目录之内
	 */
	private static File resolveEntryFile(String outPath, String entryName)
			throws IOException {
		// Example: outPath "/data/out" with entry "../x" gives the canonical path "/data/x", which
		// lacks the prefix "/data/out/", so the entry is rejected.
		File base = new File(outPath + File.separator);
		File file = new File(outPath + File.separator + entryName);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/outer/x" from passing as inside
		// "/data/out"; an exact match allows an entry that names the directory itself.
		String basePrefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside of the target dir: "
					+ entryName);
		}
		return file;
	}

	/**
	 * 解压Zip包
	 * 
	 * @param zipFilePath
	 *            ：要解压的文件
	 * @param outPath
	 *            ：解压到outPath
	 * @param zipCallBack
	 *            ： 进度与状态回调
	 */
	public static void unzip(String zipFilePath, String outPath,
			ZipInterface zipCallBack) throws Exception {
		ZipInputStream inZip = null;
		try {
			inZip = new ZipInputStream(new FileInputStream(zipFilePath));
			float zipEntryNum = 0;// 用于进度百分比计算
			// The divisor stays 1 when there is no callback, because progress is then never
			// computed.
			float zipFilelen = 1;// 用于进度百分比计算
			if (zipCallBack != null) {
				zipCallBack.onStartTask();
				// Opens the archive a second time only to count its entries.
				zipFilelen = getZipEntryCount(zipFilePath);// 获取ZipEntry数
			}
			while (true) {
				ZipEntry zipEntry = inZip.getNextEntry();
				if (zipEntry == null)
					break;
				zipEntryNum++;
				if (zipCallBack != null) {
					// Sent when each entry begins, before its bytes are copied; with 4 entries the
					// caller sees 25, 50, 75 and 100.
					zipCallBack
							.onProgress((int) (zipEntryNum / zipFilelen * 100));
				}
				String szName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					File folder = resolveEntryFile(outPath, szName);
					folder.mkdirs();
				} else {
					FileOutputStream out = null;
					File file = resolveEntryFile(outPath, szName);
					checkAndCreateParentDirs(file);
					file.createNewFile();
					try {
						out = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len = 0;
						while (true) {
							len = inZip.read(buffer);
							if (len == -1)
								break;
							out.write(buffer, 0, len);
						}
						out.flush();
					} finally {
						closeOutputStream(out);
					}
				}
			}
			if (zipCallBack != null) {
				// Success reports state 1 here, the same value onFailed receives; zip reports 0 on
				// success.
				zipCallBack.onEnd(1);
			}
		} catch (Exception e) {
			if (zipCallBack != null) {
				zipCallBack.onFailed(1);
			}
			// Rethrown after onFailed so the caller still receives the original exception.
			throw e;
		} finally {
			closeInputStream(inZip);
		}
	}

	/**
	 * 解压Zip包
	 * 
	 * @param zipFilePath
	 *            ：要解压的文件
	 * @param outPath
	 *            ：解压到outPath
	 * @return 是否解压成功
	 */
	public static boolean unzip(String zipFilePath, String outPath) {
		ZipInputStream inZip = null;
		FileOutputStream out = null;
		try {
			inZip = new ZipInputStream(new FileInputStream(zipFilePath));
			while (true) {
				ZipEntry zipEntry = inZip.getNextEntry();
				if (zipEntry == null) {
					break;
				}
				String szName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					File folder = resolveEntryFile(outPath, szName);
					folder.mkdirs();
				} else {
					File file = resolveEntryFile(outPath, szName);
					checkAndCreateParentDirs(file);
					file.createNewFile();
					try {
						out = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len = 0;
						while (true) {
							len = inZip.read(buffer);
							if (len == -1)
								break;
							out.write(buffer, 0, len);
						}
						// The inner finally closes each entry's file before the next entry is
						// read.
						out.flush();
					} finally {
						closeOutputStream(out);
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeInputStream(inZip);
		}
	}

	/**
	 * 获取zip包中的文件数量
	 * 
	 * @param zipFilePath
	 *            :Zip包文件路径
	 * @return 文件数量
	 */
	private static float getZipEntryCount(String zipFilePath) {
		// After a read error the count reached so far is returned.
		ZipInputStream inZip = null;
		float zipEntryNum = 0;
		try {
			inZip = new ZipInputStream(new FileInputStream(zipFilePath));
			while (true) {
				ZipEntry zipEntry = inZip.getNextEntry();
				if (zipEntry == null) {
					break;
				}
				zipEntryNum++;
			}
			return zipEntryNum;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeInputStream(inZip);
		}
		return zipEntryNum;
	}

	/**
	 * 压缩文件夹 //FolderPath 和 zipFilePath 使用绝对路径
	 * 
	 * @param FolderPath
	 *            ：需要压缩的文件夹地址
	 * @param zipFilePath
	 *            ：要生成的zip文件路径
	 * @param zipCallBack
	 *            ：进度与状态回调
	 */
	public static void zip(String FolderPath, String zipFilePath,
			ZipInterface zipCallBack) throws Exception {
		// Nothing is written when the source path does not exist: the zip file is still created,
		// but onEnd is never called.
		if (zipCallBack != null) {
			zipCallBack.onStartTask();
		}
		ZipOutputStream outZip = null;
		try {
			outZip = new ZipOutputStream(new FileOutputStream(zipFilePath));
			float totalLength = 0;
			File file = new File(FolderPath);
			if (file.exists()) {
				if (file.isDirectory()) {
					// 计算本文件夹的总长度(含子文件夹中的文件)
					for (String folderName : file.list()) {
						File rfile = new File(FolderPath + "/" + folderName);
						totalLength += getFileLength(rfile);
					}
					float len = 0;
					// 压缩文件开始
					for (String folderName : file.list()) {
						File rfile = new File(FolderPath + "/" + folderName);
						// Entry names start at the child's own name, so "/a/b" holding "c.txt"
						// yields the entry "c.txt" with no "b" prefix.
						zipFiles(rfile.getParent() + File.separator,
								rfile.getName(), outZip);
						if (zipCallBack != null) {
							len += getFileLength(rfile);
							// 总长度为0(只有空文件)时每一步都已完成
							int p = totalLength > 0 ? (int) (len / totalLength * 100) : 100;
							zipCallBack.onProgress(p);
						}
					}
				}
				if (file.isFile()) {
					// A single file is stored under its bare file name.
					zipFiles(file.getParent() + File.separator, file.getName(),
							outZip);
					if (zipCallBack != null) {
						zipCallBack.onProgress(100);
					}
				}
				if (zipCallBack != null) {
					zipCallBack.onEnd(0);
				}
			}
		} catch (Exception e) {
			if (zipCallBack != null) {
				zipCallBack.onFailed(1);
			}
			throw e;
		} finally {
			if (outZip != null) {
				try {
					// finish writes the archive's closing directory records before the stream is
					// closed.
					outZip.finish();
					outZip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 文件的长度, 文件夹则为其中所有文件的长度之和
	 */
	private static long getFileLength(File file) {
		// Folders are summed recursively; a folder whose listing returns null counts as 0.
		if (file.isFile()) {
			return file.length();
		}
		long length = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				length += getFileLength(child);
			}
		}
		return length;
	}

	/**
	 * 方法描述：压缩文件 输入流
	 * 
	 * @param folderPath
	 * @param filePath
	 * @param zipOut
	 */
	private static void zipFiles(String folderPath, String filePath,
								 ZipOutputStream zipOut) throws Exception {
		if (zipOut == null) {
			return;
		}
		File file = new File(folderPath + filePath);
		if (file.isFile()) {
			// The entry name is the relative path built up by the recursion, joined with
			// File.separator.
			ZipEntry zipEntry = new ZipEntry(filePath);
			FileInputStream inputStream = new FileInputStream(file);
			zipOut.putNextEntry(zipEntry);

			int len;
			byte[] buffer = new byte[4096];

			try {
				while ((len = inputStream.read(buffer)) != -1) {
					zipOut.write(buffer, 0, len);
				}
			} finally {
				// The source file is closed even if writing fails; closeEntry runs only after a
				// complete copy.
				closeInputStream(inputStream);
			}
			zipOut.closeEntry();
		} else {
			String fileList[] = file.list();
			// 如果没有子文件, 则添加进去即可
			if (fileList.length <= 0) {
				// An empty folder is stored as a name ending in the separator, so extraction
				// recreates it as a directory.
				ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
				zipOut.putNextEntry(zipEntry);
				zipOut.closeEntry();
			}
			// 如果有子文件, 遍历子文件
			for (int i = 0; i < fileList.length; i++) {
				// folderPath stays fixed while filePath grows, so every entry keeps its path
				// relative to the starting parent.
				zipFiles(folderPath, filePath + File.separator + fileList[i],
						zipOut);
			}
		}
	}

	/**
	 * 关闭ZIP输入流
	 * 
	 * @param inZip
	 */
	private static void closeInputStream(InputStream inZip) {
		if (inZip != null) {
			try {
				// Close errors are ignored so they cannot hide the result of the work already
				// done.
				inZip.close();
			} catch (Exception e) {
				// 这里不作为异常来处理
			}
		}
	}

	/**
	 * 关闭ZIP输出流
	 * 
	 * @param out
	 */
	private static void closeOutputStream(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
				// 这里不作为异常来处理
			}
		}
	}

	/**
	 * Progress values are whole percentages from 0 to 100, and onStartTask fires before any
	 * archive work.
	 */
	public interface ZipInterface {

		public void onStartTask();

		public void onProgress(int progress); // 返回进度

		public void onFailed(int state); // 失败时返回信息

		public void onEnd(int state); // 完成时返回信息
	}
}
