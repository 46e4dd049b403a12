package org.seldenix.node.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.Test;
import org.seldenix.client.ClientNetworkListener;
import org.seldenix.client.Slice;
import org.seldenix.node.communication.protocol.MessageType;
import org.seldenix.node.communication.protocol.SwapMessage;
import org.seldenix.node.storage.disk.DiskPartitionManager;

public class FileGroupStorageTest {

	/**
	 * Files.createTempDirectory throws IOException, so the empty constructor must declare it.
	 * JUnit builds a new instance for each test, so every test gets its own directory and
	 * managers.
	 */
	private final File base = Files.createTempDirectory("storage").toFile();
	private final FileGroupManager fgm = new FileGroupManager();
	private final DiskPartitionManager dpm = new DiskPartitionManager(fgm);

	public FileGroupStorageTest() throws Exception {
	}

	/**
	 * Slice ids are sorted before the group is built, so slice 0 is always the smallest id.
	 */
	private static FileGroup newGroup(int slices, String... namespace) {
		UUID[] ids = new UUID[slices];
		for (int i = 0; i < slices; i++)
			ids[i] = UUID.randomUUID();
		Arrays.sort(ids);
		return new FileGroup(UUID.randomUUID(), ids, namespace);
	}

	@Test
	public void groupIsPersistedAndFoundAgainByANewManager() throws Exception {
		// The partition keeps each group as "<group id>.txt" in its directory and the namespace as
		// directories below it.
		Partition p = dpm.createDirectory(base, "test");
		FileGroup fg = newGroup(1, "a", "b");
		p.initializeFileGroup(fg, fg.getSliceUUID(0));
		assertTrue(new File(base, fg.getGroupIdentifier() + ".txt").isFile());
		assertTrue(new File(base, "a/b").isDirectory());

		// A second manager loading the same directory sees only what was written to disk.
		FileGroupManager fgm2 = new FileGroupManager();
		Partition p2 = new DiskPartitionManager(fgm2).loadDirectory(base);
		FileGroup again = fgm2.getFileGroup(fg.getGroupIdentifier());
		assertEquals("/a/b", again.getPathName());
		assertTrue(again.isActive());
		assertEquals(Arrays.asList(again), p2.listFileGroups());
	}

	@Test
	public void pathsSplitBetweenSlicesAsTheClientHashes() throws Exception {
		Partition p = dpm.createDirectory(base, "test");
		// Only slice 0 is initialized here, so the group stays inactive until slice 1 is set
		// online below.
		FileGroup fg = newGroup(2, "ns");
		p.initializeFileGroup(fg, fg.getSliceUUID(0));
		assertFalse(fg.isActive());

		List<Slice> slices = new ArrayList<Slice>();
		for (UUID id : fg.getSliceList())
			slices.add(new Slice(id));
		org.seldenix.client.FileGroup client = new org.seldenix.client.FileGroup(fg.getGroupIdentifier(),
				new ClientNetworkListener(), slices, fg.getStorageNamespace());

		// The last check needs paths of both slices among these twenty.
		int local = 0, remote = 0;
		for (int i = 0; i < 20; i++) {
			String path = "/dir/file" + i;
			UUID slice = client.calculateSliceForPath(path).getId();
			// Node and client must pick the same slice for a path, or requests reach the wrong
			// node.
			assertEquals(slice, fg.getSliceForPath(path));
			PathInfo info = fg.getPathInfo(path);
			assertEquals(path, info.getPath());
			if (slice.equals(fg.getSliceUUID(0))) {
				local++;
				// A local path not yet written is NOT_FOUND, not NON_LOCAL_PATH.
				assertEquals(PathInfo.NOT_FOUND, info.getType());
			} else {
				remote++;
				assertEquals(PathInfo.NON_LOCAL_PATH, info.getType());
				try {
					fg.openFile(path, "rw");
					fail("opened a path of the other slice");
				} catch (NonLocalFileException expected) {
				}
			}
		}
		assertTrue(local > 0 && remote > 0);
		fg.setSliceOnline(fg.getSliceUUID(1));
		assertTrue(fg.isActive());
	}

	@Test
	public void writeReadAndRemove() throws Exception {
		Partition p = dpm.createDirectory(base, "test");
		FileGroup fg = newGroup(1, "ns");
		p.initializeFileGroup(fg, fg.getSliceUUID(0));

		// A write open gives the parent directories of the path; a read open gives null.
		OpenFile out = fg.openFile("d/f.txt", "rw");
		assertArrayEquals(new String[] { "d" }, out.getParentPaths());
		out.write(ByteBuffer.wrap("hello".getBytes()), 0);
		out.close(false);
		// A second close must not fail.
		out.close(false);
		assertEquals(PathInfo.FILE, fg.getPathInfo("d/f.txt").getType());
		assertEquals(5, fg.getPathInfo("d/f.txt").getSize());
		assertArrayEquals(new String[] { "f.txt" }, fg.listFiles("d"));
		assertEquals("text/plain", fg.getMimeType("d/f.txt"));

		OpenFile in = fg.openFile("d/f.txt", "r");
		ByteBuffer buf = ByteBuffer.allocate(10);
		// The file holds 5 bytes, so reading from 1 into a 10-byte buffer gives 4 bytes, "ello",
		// and leaves the buffer position at 4.
		in.position(1);
		in.read(buf);
		in.close(false);
		assertEquals("ello", new String(buf.array(), 0, buf.position()));
		assertEquals(null, in.getParentPaths());

		// Removing a directory removes the files below it and the directory on disk.
		fg.removePath("d");
		assertEquals(PathInfo.NOT_FOUND, fg.getPathInfo("d/f.txt").getType());
		assertFalse(new File(base, "ns/d").exists());
		try {
			fg.openFile("missing", "r");
			fail("opened a missing file");
		} catch (java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void listenersHearNewGroupsAndEveryNewLocalSlice() throws Exception {
		Partition p1 = dpm.createDirectory(new File(base, "p1"), "one");
		Partition p2 = dpm.createDirectory(new File(base, "p2"), "two");
		List<Object> heard = new ArrayList<Object>();
		// The listener keeps the calls in the order they come.
		fgm.addFileGroupListener(new FileGroupListener() {
			public void groupCreated(FileGroup group) {
				heard.add(group);
			}

			public void groupRemoved(FileGroup group) {
			}

			public void localSliceOnline(UUID slice) {
				heard.add(slice);
			}

			public void localSliceOffline(UUID slice) {
			}

			public void partitionUpdate(Partition part) {
				heard.add(part);
			}
		});
		FileGroup fg = newGroup(2, "ns");
		p1.initializeFileGroup(fg, fg.getSliceUUID(0));
		// The local slice is announced first, then the group, then the partition.
		assertEquals(Arrays.asList(fg.getSliceUUID(0), fg, p1), heard);

		heard.clear();
		// A new object with the same id gives back the known group, and no second groupCreated.
		FileGroup known = p2.initializeFileGroup(newGroupLike(fg), fg.getSliceUUID(1));
		assertTrue(known == fg);
		assertEquals(Arrays.asList(fg.getSliceUUID(1), p2), heard);
		assertTrue(fg.isActive());
		assertEquals(new java.util.HashSet<UUID>(Arrays.asList(fg.getSliceList())), new java.util.HashSet<UUID>(fgm.listLocalSlices()));
		try {
			// This slice id is not in the group's list, so it is refused.
			p2.initializeFileGroup(newGroupLike(fg), UUID.randomUUID());
			fail("a slice of another group was added");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void rescanKeepsStoredGroupsAndDropsDeletedOnes() throws Exception {
		Partition p = dpm.createDirectory(base, "test");
		FileGroup kept = newGroup(1, "a"), gone = newGroup(1, "b");
		p.initializeFileGroup(kept, kept.getSliceUUID(0));
		p.initializeFileGroup(gone, gone.getSliceUUID(0));
		// With its ".txt" file gone, the rescan drops the group from the partition and the manager
		// and makes it inactive.
		assertTrue(new File(base, gone.getGroupIdentifier() + ".txt").delete());
		p.rescanLocalGroups();
		assertEquals(Arrays.asList(kept), p.listFileGroups());
		assertTrue(kept.isActive());
		assertFalse(gone.isActive());
		assertEquals(Arrays.asList(kept), fgm.listFileGroups());
	}

	@Test
	public void onlyNestedGroupPathsCollide() throws Exception {
		Partition p = dpm.createDirectory(base, "test");
		// "/a" and "/ab" share only letters, not a path, so they may live side by side; "/ab/c" is
		// inside "/ab".
		FileGroup ab = newGroup(1, "ab"), a = newGroup(1, "a"), nested = newGroup(1, "ab", "c");
		p.initializeFileGroup(ab, ab.getSliceUUID(0));
		p.initializeFileGroup(a, a.getSliceUUID(0));
		try {
			p.initializeFileGroup(nested, nested.getSliceUUID(0));
			fail("a group inside /ab was made");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void longNamespaceIsReadBackInOrder() throws Exception {
		Partition p = dpm.createDirectory(base, "test");
		FileGroup fg = newGroup(1, "a b c d e f g h i j k".split(" "));
		p.initializeFileGroup(fg, fg.getSliceUUID(0));
		Partition again = new DiskPartitionManager(new FileGroupManager()).loadDirectory(base);
		assertEquals("/a/b/c/d/e/f/g/h/i/j/k", again.listFileGroups().get(0).getPathName());
	}

	@Test
	public void aFileBeingWrittenIsNotOpenedForWritingAgain() throws Exception {
		Partition p = dpm.createDirectory(base, "test");
		FileGroup fg = newGroup(1, "ns");
		p.initializeFileGroup(fg, fg.getSliceUUID(0));
		OpenFile out = fg.openFile("f", "rw");
		try {
			// While the file is open for writing a second write open fails; after the close it
			// works again.
			fg.openFile("f", "rw");
			fail("opened twice for writing");
		} catch (java.io.FileNotFoundException expected) {
		}
		out.close(false);
		fg.openFile("f", "rw").close(false);
	}

	@Test
	public void listingInAnUnknownGroupIsAnswered() throws Exception {
		List<Object> sent = new ArrayList<Object>();
		// DummySession hands each written message to the handler's messageSent, so sent collects
		// the replies.
		DummySession session = new DummySession();
		session.setHandler(new IoHandlerAdapter() {
			public void messageSent(IoSession s, Object message) {
				sent.add(message);
			}
		});
		new StorageNetworkHandler(fgm, dpm).listDirectory(session, UUID.randomUUID(), "d");
		assertEquals(1, sent.size());
		// An unknown group still gets exactly one LIST_DIRECTORY_RESULT reply.
		assertEquals(MessageType.LIST_DIRECTORY_RESULT, ((SwapMessage) sent.get(0)).getType());
	}

	/**
	 * Another object with the same id, slices and namespace as fg.
	 */
	private static FileGroup newGroupLike(FileGroup fg) {
		return new FileGroup(fg.getGroupIdentifier(), fg.getSliceList(), fg.getStorageNamespace());
	}
}
