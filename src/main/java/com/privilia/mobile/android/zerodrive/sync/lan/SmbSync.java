package com.privilia.mobile.android.zerodrive.sync.lan;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.streaming.HttpServer;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;
import com.privilia.mobile.android.zerodrive.util.MediaThumbnails;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbNamedPipe;

public class SmbSync extends AbstractDriveSync {

	// name part of the temporary file used to test write access
	private static final String DUMMY_FILE = "__ZD__";

	private DriveFile toDriveFile(DriveFile parent, SmbFile file, String rootUrl, boolean mimeFolder) {
		DriveFile df = null;
		try {
			if (file.exists() && file.canRead() && file.isHidden() == false) {
				String filePath = file.getCanonicalPath();
				// Removing the root URL leaves a path relative to the share, or to the host when
				// shares are listed, which fileUrl and folderUrl later prefix again.
				filePath = filePath.replace(rootUrl, "");
				String fileName = file.getName();
				if (file.isDirectory()) {
					if (filePath.endsWith("/")) {
						filePath = filePath.substring(0, filePath.length() - "/".length());
					} else if (filePath.endsWith("\\")) {
						filePath = filePath.substring(0, filePath.length() - "\\".length());
					}
					if (fileName.endsWith("/")) {
						fileName = fileName.substring(0, fileName.length() - "/".length());
					} else if (fileName.endsWith("\\")) {
						fileName = fileName.substring(0, fileName.length() - "\\".length());
					}
				}
				if (filePath.length() == 0 || fileName.length() == 0) {
					// skip root;
				} else {
					// Cuts the title off the end of the relative path, so "docs/a.txt" minus
					// "a.txt" gives "/docs/".
					String parentPath = "/" + filePath.substring(0, filePath.length() - fileName.length());
					// mimeFolder is true only for the host-level listing in listChildren, so share
					// names ending in "$" are left out there.
					if (mimeFolder && "$".equals(filePath.substring(filePath.length() - 1))) {
						// skip names ending with $;
					} else {
						// collectFiles passes a null parent here.
						DriveFile f = super.cloneFileInfo(parent);
						f.setName(filePath);
						f.setTitle(fileName);
						f.setModifiedTime(file.length());
						f.setSize(file.getLastModified());
						// Pinned marks a directory; moveOrCopy and renameFile check it to decide
						// whether the URL gets a trailing slash.
						f.setPinned(file.isDirectory());
						f.setIconUrl(parentPath);
						AbstractDriveSync.resolveFileType(f);
						// States 2, 3 and 4 get the favorite flag; fetchThumbnail treats the same
						// three states specially.
						switch (f.getState()) {
							case 2:
							case 3:
							case 4:
								f.setFavorite(true);
								break;
						}
						df = f;
					}
				}
			}
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return df;
	}

	/**
	 * Yields null unless both user name and password are non-empty; openSmbFile then falls back to
	 * anonymous access.
	 */
	public static final NtlmPasswordAuthentication createCredentials(String domain, String userName, String password) {
		NtlmPasswordAuthentication credentials = null;
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
			credentials = new NtlmPasswordAuthentication(domain, userName, password);
		}
		return credentials;
	}

	/**
	 * A share name ending in "$" opens an SmbNamedPipe with access mode 1, or 3 when sync is true;
	 * other shares get a plain SmbFile. An unknown host on the pipe branch is printed and null is
	 * returned.
	 */
	public static final SmbFile openSmbFile(Drive d, String url, NtlmPasswordAuthentication credentials, boolean sync) throws MalformedURLException {

			boolean isNamedPipe = d.getArtistId().endsWith("$");
			SmbFile file = null;
			if (credentials == null) {
				credentials = NtlmPasswordAuthentication.ANONYMOUS;
			}
			if (isNamedPipe) {
				int fileAccess = 1;
				if (sync) {
					fileAccess = 3;
				}
				try {
					file = new SmbNamedPipe(url, fileAccess, credentials);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}

			} else {
				file = new SmbFile(url, credentials);
			}

		return file;
	}

	/**
	 * Missing drives or a malformed source URL return silently. The result code becomes 0 only
	 * when the rename or copy does not throw.
	 */
	private void moveOrCopy(DriveFile from, DriveFile to, boolean move) {
		Drive dw = from.getDrive();
		if (dw == null) {
			return;
		}
		Drive toDrive = to.getDrive();
		if (toDrive == null) {
			return;
		}
		String mimeRoot = null;
		// Directories use folderUrl so the source URL ends in "/", which jcifs expects for
		// directories.
		if (from.isPinned()) {
			mimeRoot = folderUrl(dw.getAlbumId(), dw.getArtistId(), from.getName());
		} else {
			mimeRoot = fileUrl(dw.getAlbumId(), dw.getArtistId(), from.getName());
		}
		NtlmPasswordAuthentication credentials = getCredentials(dw);
		SmbFile fromFile = null;
		try {
			fromFile = openSmbFile(dw, mimeRoot, credentials, dw.isSynced());
		} catch (MalformedURLException e1) {
			return;
		}
		String root = null;
		if (to.isStarred()) {
			root = rootUrl(toDrive.getAlbumId(), toDrive.getArtistId());
		} else {
			root = folderUrl(toDrive.getAlbumId(), toDrive.getArtistId(), to.getName());
		}
		String toUrl = from.isPinned() ? dirUrl(root, from.getTitle()) : String.format("%s%s", root, from.getTitle());
		NtlmPasswordAuthentication toCreds = getCredentials(toDrive);
		SmbFile toFile = null;
		try {
			toFile = openSmbFile(toDrive, toUrl, toCreds, toDrive.isSynced());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}
		try {
			if (move) {
				fromFile.renameTo(toFile);
			} else {
				fromFile.copyTo(toFile);
			}
			super.setResultCode(0);
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the tree depth-first. Directories are descended into but never added, so the result
	 * holds only files whose names pass nameFilter, each named relative to rootPath.
	 */
	private void collectFiles(SmbFile root, NameFilter nameFilter, ArrayList<DriveFile> all, String rootPath, boolean filterDomain) {
		try {
			SmbFile[] children = root.listFiles(nameFilter);
			if (children == null || children.length == 0) {
				return;
			}
			for (SmbFile f : children) {
				if (f.isDirectory()) {
					collectFiles(f, nameFilter, all, rootPath, filterDomain);
					continue;
				}
				DriveFile df = toDriveFile(null, f, rootPath, filterDomain);
				if (df != null) {
					MediaFileHelper.refreshFilePath(df, false);
					all.add(df);
				}
			}
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The query is lowercased once here, and accept lowercases each name, so the substring match
	 * ignores case. An empty query matches every file.
	 */
	class NameFilter implements SmbFileFilter {
		String query;
		public NameFilter(String query) {
			this.query = query.toLowerCase();
		}
		@Override
		public boolean accept(SmbFile f) {
			try {
				// Directories always pass so that listFiles in collectFiles still returns them for
				// recursion. If the directory check throws, the entry falls through to the name
				// test.
				if (f.isDirectory()) {
					return true;
				}
			} catch (SmbException e) {
			}
			return f.getName().toLowerCase().contains(query);
		}
	}

	/**
	 * Writes a fixed text to url, reads it back, then deletes the file whether or not either step
	 * worked. Returns true only if the text read back starts with the text written.
	 */
	private boolean verifyReadWrite(Drive drive, NtlmPasswordAuthentication credentials, String url) {
		boolean writeSuccess = true;
		boolean readSuccess = false;
		SmbFile file = null;
		try {
			file = openSmbFile(drive, url, credentials, true);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		OutputStream os = null;
		try {
			os = file.getOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeBytes("Zero Drive Test Data\nLine 1\nLine 2\nLine 3\nLine 4");
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
			writeSuccess = false;
			if (os != null) {
				try {
					os.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		StringBuilder text = new StringBuilder();
		// A failed write skips the read and leaves text empty, so the check below yields false.
		if (writeSuccess) {
			InputStream is = null;
			try {
				is = file.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
					// A newline is appended after every line, including the last, so the text read
					// back ends with one extra "\n"; startsWith tolerates that.
					text.append('\n');
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		if (file != null) {
			try {
				file.delete();
			} catch (SmbException e) {
				e.printStackTrace();
			}
		}
		readSuccess = text.toString().startsWith("Zero Drive Test Data\nLine 1\nLine 2\nLine 3\nLine 4");

		return readSuccess;
	}

	private String rootUrl(String host, String name) {
		return String.format("smb://%s/%s/", host, name);
	}

	public static final String fileUrl(String host, String shared, String fileName) {
		return String.format("smb://%s/%s/%s", host, shared, fileName);
	}

	/**
	 * Uses getAlbumId as the domain, getRemoteId as the user name and getParentId as the password.
	 * Returns null for a null drive or for empty user or password.
	 */
	public static final NtlmPasswordAuthentication getCredentials(Drive drive) {
		if (drive == null) {
			return null;
		}
		return createCredentials(drive.getAlbumId(), drive.getRemoteId(), drive.getParentId());
	}

	/**
	 * Appends a folder name and "/" to a URL that already ends in "/".
	 */
	private String dirUrl(String rootUrl, String folderName) {
		return String.format("%s%s/", rootUrl, folderName);
	}

	private String folderUrl(String host, String shared, String folderName) {
		return String.format("smb://%s/%s/%s/", host, shared, folderName);
	}

	private String mimeCategory(String host) {
		return String.format("smb://%s/", host);
	}

	/**
	 * Returns null on a missing drive or on any jcifs or URL error. The stream given to
	 * computeSampleSize is closed and a fresh one opened, so decodeSampled starts at byte zero
	 * however far the probe read.
	 */
	private Bitmap fetchThumbnailBitmap(DriveFile f) {
		Bitmap bitmap = null;
		Drive dw = f.getDrive();
		if (dw == null) {
			return bitmap;
		}
		NtlmPasswordAuthentication credentials = getCredentials(dw);
		SmbFileInputStream is = null;
		try {
			String fileUrl = fileUrl(dw.getAlbumId(), dw.getArtistId(), f.getName());
			SmbFile file = openSmbFile(dw, fileUrl, credentials, dw.isSynced());
			is = new SmbFileInputStream(file);
			int sampleSize = StorageUtils.computeSampleSize(is, thumbWidth, thumbHeight);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			is = new SmbFileInputStream(file);
			bitmap = StorageUtils.decodeSampled(is, sampleSize);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	@Override
	public DriveFile createFolder(DriveFile parent, String folderName) {
		DriveFile df = null;
		Drive dw = parent.getDrive();
		if (dw == null) {
			return null;
		}
		NtlmPasswordAuthentication credentials = getCredentials(dw);
		String root = parent.isStarred() ? rootUrl(dw.getAlbumId(), dw.getArtistId()) : folderUrl(dw.getAlbumId(), dw.getArtistId(), parent.getName());
		root = dirUrl(root, folderName);
		try {
			SmbFile file = openSmbFile(dw, root, credentials, dw.isSynced());
			file.mkdirs();
			df = toDriveFile(parent, file, rootUrl(dw.getAlbumId(), dw.getArtistId()), false);
			super.setResultCode(0);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return df;
	}

	@Override
	public ArrayList<DriveFile> listChildren(DriveFile folder) {
		ArrayList<DriveFile> all = new ArrayList<DriveFile>();
		Drive dw = folder.getDrive();
		if (dw == null) {
			return all;
		}
		NtlmPasswordAuthentication credentials = getCredentials(dw);
		try {
			String thisUrl = null;
			String rootUrl = null;
			boolean filterDomain = false;
			if (folder.isStarred()) {
				if (TextUtils.isEmpty(dw.getArtistId())) {
					thisUrl = mimeCategory(dw.getAlbumId());
					filterDomain = true;
				} else {
					thisUrl = rootUrl(dw.getAlbumId(), dw.getArtistId());
				}
			} else {
				thisUrl = folderUrl(dw.getAlbumId(), dw.getArtistId(), folder.getName());
			}
			if (filterDomain) {
				rootUrl = mimeCategory(dw.getAlbumId());
			} else {
				rootUrl = rootUrl(dw.getAlbumId(), dw.getArtistId());
			}
			SmbFile smbFile = openSmbFile(dw, thisUrl, credentials, dw.isSynced());
			if (smbFile.exists()) {
				SmbFile[] files = smbFile.listFiles();
				if (files != null) {
					for (SmbFile f : files) {
						DriveFile df = toDriveFile(folder, f, rootUrl, filterDomain);
						if (df != null) {
							all.add(df);
						}
					}
				}
				super.setResultCode(0);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return all;
	}


	@Override
	public ArrayList<DriveFile> listPage(String queryString, int minZoom, int maxZoom, DriveFile root, boolean globalRoot) {
		ArrayList<DriveFile> all = new ArrayList<DriveFile>();
		Drive dw = super.getDrive();
		if (dw == null) {
			return all;
		}
		NtlmPasswordAuthentication credentials = getCredentials(dw);
		try {
			String thisUrl = null;
			String rootUrl = null;
			if (root == null || root.isStarred()) {
				thisUrl = rootUrl(dw.getAlbumId(), dw.getArtistId());
			} else {
				thisUrl = folderUrl(dw.getAlbumId(), dw.getArtistId(), root.getName());
			}
			rootUrl = rootUrl(dw.getAlbumId(), dw.getArtistId());
			SmbFile file = openSmbFile(dw, thisUrl, credentials, dw.isSynced());
			if (file.exists()) {
				collectFiles(file, new NameFilter(queryString), all, rootUrl, false);
				super.setResultCode(0);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return all;
	}

	@Override
	public void loadAccount() {
		
	}

	@Override
	public void loadQuota() {
		
	}

	@Override
	public void signIn() {
		Drive dw = super.getDrive();
		if (dw == null) {
			return;
		}
		NtlmPasswordAuthentication credentials = getCredentials(dw);
		try {
			String rootUrl = rootUrl(dw.getAlbumId(), dw.getArtistId());
			String dummyFile = String.format("%s%s%d", rootUrl, DUMMY_FILE, System.currentTimeMillis());
			// Sync is passed as true because the drive's synced flag is not known until
			// verifyReadWrite returns.
			SmbFile root = openSmbFile(dw, rootUrl, credentials, true);
			// Result code 0 is set only when the share root exists and is readable. setSynced
			// receives the outcome of the read-write test.
			if (root.exists() && root.canRead()) {
				root.getAttributes();
				dw.setPinned(true);
				dw.setTotalSize(root.getDiskFreeSpace());
				dw.setSynced(verifyReadWrite(dw, credentials, dummyFile));
				super.setResultCode(0);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void moveFile(DriveFile from, DriveFile to) {
		moveOrCopy(from, to, true);
	}

	@Override
	public void copyFile(DriveFile from, DriveFile to) {
		moveOrCopy(from, to, false);
	}

	@Override
	public void renameFile(DriveFile f, String name) {
		Drive dw = f.getDrive();
		if (dw == null) {
			return;
		}
		NtlmPasswordAuthentication credentials = getCredentials(dw);
		String fName = fileUrl(dw.getAlbumId(), dw.getArtistId(), f.getName());
		String root = null;
		if (f.getParent().isStarred()) {
			root = fileUrl(dw.getAlbumId(), dw.getArtistId(), name);
		} else if (f.isPinned()) {
			root = folderUrl(dw.getAlbumId(), dw.getArtistId(), String.format("%s/%s", f.getMimeType(), name));
		} else {
			root = fileUrl(dw.getAlbumId(), dw.getArtistId(), String.format("%s/%s", f.getMimeType(), name));
		}
		try {
			SmbFile fromFile = openSmbFile(dw, fName, credentials, dw.isSynced());
			SmbFile toFile = openSmbFile(dw, root, credentials, dw.isSynced());
			fromFile.renameTo(toFile);
			super.setResultCode(0);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean fetchThumbnail(DriveFile f) {
		Bitmap thumbnail = null;
		switch (f.getState()) {
			case 2:
				thumbnail = fetchThumbnailBitmap(f);
				break;
			case 3:
			case 4:
				thumbnail = MediaThumbnails.createThumbnailFromUrl(f, HttpServer.buildUrl(AppConfig.thumbnailServerPort, f.getTitle()), thumbWidth, thumbHeight);
				f.setFavorite(thumbnail != null);
				break;
			default:

				break;
		}
		boolean bDone = false;
		if (thumbnail != null) {
			StorageUtils.saveScaledThumbnail(f, thumbnail, thumbWidth, thumbHeight);
			bDone = true;
		}
		return bDone;
	}

	@Override
	public void deleteFile(DriveFile f) {
		Drive dw = f.getDrive();
		if (dw == null) {
			return;
		}
		NtlmPasswordAuthentication credentials = getCredentials(dw);
		String root = folderUrl(dw.getAlbumId(), dw.getArtistId(), f.getName());
		try {
			SmbFile fromFile = openSmbFile(dw, root, credentials, dw.isSynced());
			fromFile.delete();
			super.setResultCode(0);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void uploadFile(DriveFile cached, DriveFile to) {
		Drive dw = cached.getDrive();
		if (dw == null) {
			return;
		}
		InputStream is = dw.getSyncState().openFile(cached);
		if (is == null) {
			return;
		}
		Drive toDrive = to.getDrive();

		if (toDrive == null) {
			try {
				is.close();
			} catch (Exception e1) {

			}
			return;
		}

		String cachedName = cached.getTitle();
		String url = null;
		if (to.isStarred()) {
			url = fileUrl(toDrive.getAlbumId(), toDrive.getArtistId(), cachedName);
		} else {
			url = fileUrl(toDrive.getAlbumId(), toDrive.getArtistId(), String.format("%s/%s", to.getName(), cachedName));
		}
		NtlmPasswordAuthentication toCreds = getCredentials(toDrive);
		BufferedOutputStream bos = null;
		SmbFile toFile = null;
		try {
			toFile = openSmbFile(toDrive, url, toCreds, toDrive.isSynced());
		} catch (MalformedURLException e) {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e1) {

				}
			}
			return;
		}
		if (toFile == null) {
			try {
				is.close();
			} catch (Exception e1) {

			}
			return;
		}

		super.reportProgress(-1.0F);
		long offset = 0;
		// toDriveFile stores the byte length in the modified-time field, so this is the expected
		// byte count.
		long cachedSize = cached.getModifiedTime();
		int bufferSize = 8192;
		try {
			OutputStream os = toFile.getOutputStream();
			bos = new BufferedOutputStream(os);
			byte[] data = new byte[bufferSize];
			int count;
			int transferSize = 0;
			// Cancellation is checked before each read. An IOException ends the copy with offset
			// short of the expected size, which the check below treats as incomplete.
			while (!cancelled && (count = is.read(data)) != -1) {
				if (count == 0) {
					continue;
				}
				bos.write(data, 0, count);
				offset += count;
				transferSize += count;
				// Flushes after more than 100 KB and keeps the remainder. Example: 110000 buffered
				// bytes trigger a flush and leave transferSize at 7600.
				if (transferSize > 102400) {
					bos.flush();
					transferSize -= 102400;
				}
				super.reportProgress(offset, cachedSize);
			}
			bos.flush();
		} catch (IOException e) {

		}

		if (bos != null) {
			try {
				bos.close();
			} catch (Exception e) {

			}
		}

		// A cancelled or short transfer deletes the partial target file. Only a transfer whose
		// byte count matches exactly reports completion and result code 0.
		if (cancelled || offset != cachedSize) {
			try {
				if (toFile.isFile()) {
					toFile.delete();
				}
			} catch (SmbException e) {

				e.printStackTrace();
			}
		} else {
			super.reportComplete();
			super.setResultCode(0);
			super.setConcurrency(0);
		}

		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public InputStream openFile(DriveFile f) {
		SmbFileInputStream is = null;
		Drive dw = f.getDrive();
		if (dw == null) {
			return null;
		}
		NtlmPasswordAuthentication credentials = getCredentials(dw);
		try {
			String fileUrl = fileUrl(dw.getAlbumId(), dw.getArtistId(), f.getName());
			SmbFile file = openSmbFile(dw, fileUrl, credentials, dw.isSynced());
			is = new SmbFileInputStream(file);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return is;
	}

	@Override
	public Bitmap loadThumbnail(DriveFile file) {
		Bitmap bitmap = MediaThumbnails.createThumbnailFromUrl(file, HttpServer.buildUrl(AppConfig.artworkServerPort, file.getTitle()), thumbWidth, thumbHeight);
		if (bitmap != null) {
			super.setResultCode(0);
		}
		return bitmap;
	}

}
