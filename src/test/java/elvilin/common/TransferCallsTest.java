/*
 * Robolectric tests of moving media between the phone and the local SMB share whose folder is
 * Host.SHARE_DIR. They cover collecting the share's images into a batch, downloading them into the
 * phone's local store, deleting phone files the share already holds, and registering received
 * files with the media store. Each test lays out files through write, onShare and onPhone, which
 * stamp every file with the same TAKEN time. It then runs an iterator with a command and checks
 * the files, sizes, sync counters and Statistics that result. setUp clears static state, grants
 * permissions and registers the free space of the download folder before each test.
 */
package elvilin.common;

import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import elvilin.common.cmd.FileHash;
import elvilin.common.cmd.HashGeneratorFileCmd;
import elvilin.common.cmd.SmbDeleteFileCmd;
import elvilin.common.cmd.SmbDownloadFileCmd;
import elvilin.common.cmd.TransferTemplateFileCmd;
import elvilin.common.data.FileCmdBatchCmd;
import elvilin.common.data.IFileIterator;
import elvilin.common.data.LocalIterator;
import elvilin.common.data.MediaStoreIterator;
import elvilin.common.data.SmbRemoteFileIterator;
import elvilin.common.data.Statistics;
import elvilin.sweethome.Host;
import elvilin.sweethome.MediaStoreStandIn;
import elvilin.sweethome.logic.SmbUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransferCallsTest {
	/**
	 * The share's address; a file written under Host.SHARE_DIR appears under this URL.
	 */
	static final String SHARE_URL = "smb://127.0.0.1/photos/";
	/**
	 * The user name also serves as the password, as in Host.configure; a wrong one is built in the
	 * failure test.
	 */
	static final SmbUtility.AuthInfo AUTH = new SmbUtility.AuthInfo(Host.USER, Host.USER, "");
	/**
	 * Fixed modification time in milliseconds; the download test checks it is carried over, and
	 * the media store test divides it by 1000.
	 */
	static final long TAKEN = 1700000000000L;
	String mstrCloudless;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.grantPermissions();
		// The folder where the tests expect downloads from this share to land.
		mstrCloudless = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Cloudless/127.0.0.1-photos/";
		// The watermark test relies on this free space lying between 0 and its 5 MB limit.
		ShadowStatFs.registerStats(mstrCloudless, 1000, 1000, 1000); // 4 MB free
	}

	/**
	 * Writes nBytes zero bytes, creating any missing parent folders, and sets the TAKEN time so
	 * dates on both sides compare equal.
	 */
	static File write(File f, int nBytes) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[nBytes]);
		}
		f.setLastModified(TAKEN);
		return f;
	}

	static File onShare(String strPath, int nBytes) throws Exception {
		return write(new File(Host.SHARE_DIR, strPath), nBytes);
	}

	/** A file of the phone's camera folder, known to the media store. */
	static File onPhone(String strName, int nBytes) throws Exception {
		File f = write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + strName), nBytes);
		// Registering under bucket "Camera" lets iterators that read the media store find the
		// file.
		MediaStoreStandIn.add(f, "Camera");
		return f;
	}

	/**
	 * Walks the share's images into a batch without transferring anything. The iterator's result
	 * must equal bComplete: true after a full walk, false when, for example, the login fails.
	 */
	static FileCmdBatchCmd collect(SmbUtility.AuthInfo auth, boolean bComplete) {
		FileCmdBatchCmd batch = new FileCmdBatchCmd();
		assertEquals(bComplete, new SmbRemoteFileIterator(SHARE_URL, auth).applyCommand(Host.app(), IFileIterator.IMAGE, batch, 0));
		return batch;
	}

	@Test
	public void downloadBringsTheShareNewMediaAndSkipsWhatThePhoneHas() throws Exception {
		onShare("Camera/new.jpg", 3000);
		onShare("Camera/have.jpg", 2000);
		// notes.txt is not an image and loose.jpg lies outside any collection folder, so
		// collecting skips both.
		onShare("Camera/notes.txt", 10);
		onShare("loose.jpg", 10); // not in a collection
		onPhone("have.jpg", 2000);
		FileHash hash = new FileHash();
		// The hash of the phone's images is built first, so the download command can tell which
		// remote files the phone already has.
		new LocalIterator("").applyCommand(Host.app(), IFileIterator.IMAGE, new HashGeneratorFileCmd(hash), 0);

		FileCmdBatchCmd batch = collect(AUTH, true);
		// Collecting does not consult the hash: new.jpg and have.jpg are both taken, 3000 + 2000 =
		// 5000 bytes.
		assertEquals(2, batch.length());
		assertEquals(5000, batch.getTotalSize());
		// An item's info begins with its collection folder, a "|" and the file's full remote URL.
		assertTrue(batch.getItemInfo(0), batch.getItemInfo(0).startsWith("Camera/|" + SHARE_URL + "Camera/"));
		SmbDownloadFileCmd cmd = new SmbDownloadFileCmd(new SyncResult(), SHARE_URL, AUTH, hash, "127.0.0.1/photos");
		cmd.mStatistics = new Statistics();
		assertTrue(batch.apply(cmd));

		File got = new File(mstrCloudless, "Camera/new.jpg");
		assertEquals(3000, got.length());
		assertEquals(TAKEN, got.lastModified());
		// have.jpg matches a phone file in the hash, so it is skipped and not written.
		assertFalse(new File(mstrCloudless, "Camera/have.jpg").exists());
		// Statistics goes through mkString and parseString, so the counters are also checked in
		// their serialized form.
		Statistics back = Statistics.parseString(cmd.mStatistics.mkString());
		// Only new.jpg counts: one file and 3000 bytes.
		assertEquals(1, back.mnFilesDownloaded);
		assertEquals(3000, back.mlBytesDownloaded);
	}

	@Test
	public void downloadFailsOnAWrongPasswordAndAboveTheWatermarkAndSkipsAMissingSource() throws Exception {
		onShare("Camera/new.jpg", 3000);
		// With a wrong password the iterator returns false and collects nothing.
		assertEquals(0, collect(new SmbUtility.AuthInfo(Host.USER, "wrong", ""), false).length());

		FileCmdBatchCmd batch = collect(AUTH, true);
		SyncResult sync = new SyncResult();
		SmbDownloadFileCmd cmd = new SmbDownloadFileCmd(sync, SHARE_URL, AUTH, new FileHash(), "127.0.0.1/photos");
		cmd.mStatistics = new Statistics();
		// A 5 MB low watermark lies above the free space registered in setUp, so the download
		// stops before writing.
		cmd.mlLowWatermarkMB = 5;
		assertFalse(batch.apply(cmd));
		// The failure is counted as one I/O exception in the sync result.
		assertEquals(1, sync.stats.numIoExceptions);
		assertEquals("java.io.IOException: Free memory low watermark reached",
			Statistics.parseString(cmd.mStatistics.mkString()).mstrLastError);
		// the command's false ends the iteration, the other collection is not tried
		onShare("Trips/far.jpg", 3000);
		SyncResult stopped = new SyncResult();
		SmbDownloadFileCmd first = new SmbDownloadFileCmd(stopped, SHARE_URL, AUTH, new FileHash(), "127.0.0.1/photos");
		first.mlLowWatermarkMB = 5;
		assertFalse(new SmbRemoteFileIterator(SHARE_URL, AUTH).applyCommand(Host.app(), IFileIterator.IMAGE, first, 0));
		// Only one entry is recorded: the first failing file ends the walk, and Trips is never
		// reached.
		assertEquals(1, stopped.stats.numEntries);

		// With the source gone and the watermark off, apply still returns true, and nothing is
		// written locally.
		new File(Host.SHARE_DIR, "Camera/new.jpg").delete();
		cmd.mlLowWatermarkMB = 0;
		assertTrue(batch.apply(cmd));
		assertFalse(new File(mstrCloudless, "Camera/new.jpg").exists());
	}

	@Test
	public void deleteRemovesLocalFilesTheShareHoldsAtTheSameSize() throws Exception {
		File same = onPhone("same.jpg", 1000);
		File other = onPhone("other.jpg", 1000);
		// same.jpg matches the phone file in name and size, while other.jpg differs by one byte
		// (1000 against 999).
		onShare("Camera/same.jpg", 1000);
		onShare("Camera/other.jpg", 999);
		SmbDeleteFileCmd cmd = new SmbDeleteFileCmd(new SyncResult(), SHARE_URL, AUTH);
		// The local iterator walks the phone's images, and the delete command removes those the
		// share holds at the same size.
		assertTrue(new LocalIterator("").applyCommand(Host.app(), IFileIterator.IMAGE, cmd, 0));
		assertFalse(same.exists());
		assertTrue(other.exists());
		// Only the removed file's 1000 bytes are counted as processed.
		assertEquals(1000, cmd.mlSizeProcessed);
	}

	@Test
	public void receivedFilesAreRegisteredWithTheMediaStore() throws Exception {
		// The jpg, mp4 and mp3 files go to the images, video and audio tables.
		for (String strName : new String[] { "a.jpg", "b.mp4", "c.mp3", "d.xyz" }) { // d.xyz of no known type is left out
			TransferTemplateFileCmd.Paths paths = new TransferTemplateFileCmd.Paths();
			paths.mstrSourceName = strName;
			paths.mstrTargetFilePath = write(new File(mstrCloudless, "Trip/" + strName), 100).getAbsolutePath();
			// The date is passed in seconds, TAKEN / 1000.
			MediaStoreIterator.registerWithProvider(paths, 0, TAKEN / 1000, Host.app());
		}
		String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED };
		String strDate = " " + TAKEN / 1000; // in seconds, as the media store keeps it
		assertEquals(mstrCloudless + "Trip/a.jpg image/jpeg 100" + strDate, row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns));
		assertEquals(mstrCloudless + "Trip/b.mp4 video/mp4 100" + strDate, row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns));
		assertEquals(mstrCloudless + "Trip/c.mp3 audio/mpeg 100" + strDate, row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns));
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// Only the audio file leads to a scan broadcast: exactly one intent, for c.mp3.
		assertEquals(1, sent.size());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
		assertEquals("file://" + mstrCloudless + "Trip/c.mp3", sent.get(0).getDataString());
	}

	/** The only row of a media table, its columns joined by spaces. */
	static String row(android.net.Uri uri, String[] columns) {
		try (Cursor cur = Host.app().getContentResolver().query(uri, columns, null, null, null)) {
			// Fails the test unless the table holds exactly one row.
			assertEquals(1, cur.getCount());
			cur.moveToFirst();
			String strRow = cur.getString(0);
			for (int i = 1; i < columns.length; i++)
				strRow += " " + cur.getString(i);
			return strRow;
		}
	}
}
