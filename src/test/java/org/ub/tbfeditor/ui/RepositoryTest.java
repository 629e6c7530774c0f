/*
 * Runs the repository jobs against an embedded SFTP server on the loopback address, rooted at
 * sftp-root, with a local corpora folder made by EditorFixture. start fills the server with
 * corpus1 (a.tbf.xml and a large r.tbf.xml) and an empty folder, then builds the editor. stop ends
 * the model, the shell and the server in that order. Tests connect through the dialog, the menus
 * or TBFModel calls directly, then compare the statuses from getCorpusStatus and getFileStatus
 * with the files on both sides.
 */
package org.ub.tbfeditor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;

import com.cloudgarden.resource.SWTResourceManager;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ub.tbfeditor.common.CorpusRepository;
import org.ub.tbfeditor.common.TBFNode;
import org.w3c.dom.Document;

/** Jobs 17 and 18 against an SFTP server on this machine. */
public class RepositoryTest {

	static final String HOST = "127.0.0.1";

	SshServer sshd;
	File home, server;
	EditorFixture ed;
	/**
	 * Set inside the dialog answer, which runs in a timer callback, and read after the menu call
	 * returns.
	 */
	boolean buttonsShown;

	@BeforeEach
	void start() throws Exception {
		server = new File("sftp-root").getAbsoluteFile();
		EditorFixture.deleteAll(server);
		new File(server, "corpus1").mkdirs();
		new File(server, "empty").mkdirs();
		EditorFixture.write(new File(server, "corpus1/a.tbf.xml"), EditorFixture.SAMPLE);
		// Large enough to be transferred in several chunks
		EditorFixture.write(new File(server, "corpus1/r.tbf.xml"), EditorFixture.SAMPLE.replace("gat", "gos")
				.replace("<article", "<!--" + " ".repeat(200000) + "--><article"));
		// With no known-hosts file, the first connection has to warn about the host's
		// authenticity, and connectTransferAndRemove expects that as its first warning.
		new File("ssh_known_hosts").delete();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost(HOST);
		// Binds port 22 on the loopback address, so that port must be free when the tests run.
		sshd.setPort(22);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("hostkey.ser")));
		// Accepts only the one user and password pair used by the tests; any other pair fails
		// authentication.
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("editor") && password.equals("secret"));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Maps the SFTP root to sftp-root, so a remote dir of /corpus1 is sftp-root/corpus1.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(server.toPath()));
		sshd.start();
		home = EditorFixture.corpora("repository");
		ed = new EditorFixture(home);
	}

	@AfterEach
	void stop() throws Exception {
		ed.model.finalize();
		ed.close();
		sshd.stop(true);
	}

	/** Fills the CorpusConnectDialog as a person would and presses OK. */
	void connectThroughDialog(String corpus, String remotedir) {
		// The password is not part of the dialog; it is asked for through prompt, so it is queued
		// first. The text fields are filled in the order they appear as direct children of the
		// dialog: host, user, remote dir.
		ed.prompts.add("secret");
		ed.answer(s -> {
			CCombo combo = EditorFixture.find(s, CCombo.class, c -> true);
			combo.select(combo.indexOf(corpus));
			String[] values = { HOST, "editor", remotedir };
			int i = 0;
			for (Control c : s.getChildren())
				if (c instanceof Text)
					((Text) c).setText(values[i++]);
			Button ok = EditorFixture.find(s, Button.class, b -> b.getText().equals("OK"));
			Button cancel = EditorFixture.find(s, Button.class, b -> b.getText().equals("CANCEL"));
			org.eclipse.swt.graphics.Rectangle area = s.getClientArea();
			buttonsShown = area.intersection(ok.getBounds()).equals(ok.getBounds())
					&& area.intersection(cancel.getBounds()).equals(cancel.getBounds());
			ok.notifyListeners(SWT.Selection, new Event());
		});
		ed.menu("Repositories", "Connect corpus to repository...");
	}

	TreeItem fileItem(String name) throws Exception {
		for (TreeItem ti : ed.expand("corpus1").getItems())
			if (ti.getText().equals(name))
				return ti;
		throw new AssertionError("No item " + name);
	}

	int status(String name) {
		return ed.model.getFileStatus(new File(home, "corpus1"), new File(home, "corpus1/" + name));
	}

	@Test
	void connectTransferAndRemove() throws Exception {
		// After connecting, info.xml in the corpora folder holds host, user and remote dir. The
		// corpus lists the server-only r.tbf.xml beside a.tbf.xml.
		connectThroughDialog("corpus1", "/corpus1");
		assertTrue(buttonsShown);
		assertTrue(ed.warnings.get(0).contains("authenticity"), ed.warnings.toString());
		assertEquals(CorpusRepository.CONNECTED, ed.model.getCorpusStatus(new File(home, "corpus1")));
		Document info = EditorFixture.read(new File(home, "info.xml"));
		org.w3c.dom.Element corpus = (org.w3c.dom.Element) info.getElementsByTagName("corpus").item(0);
		assertEquals(HOST, corpus.getAttribute("host"));
		assertEquals("editor", corpus.getAttribute("username"));
		assertEquals("/corpus1", corpus.getAttribute("remotedir"));
		assertEquals(2, ed.expand("corpus1").getItemCount());
		assertEquals(CorpusRepository.DONT_EXIST_IN_LOCAL, status("r.tbf.xml"));

		java.util.List<Shell> monitors = new java.util.ArrayList<Shell>();
		int[] shownAtEnd = new int[2];
		// A display-wide Show filter catches any shell that holds a ProgressBar. When such a shell
		// is disposed, the listener keeps its last selection and maximum. The download must show
		// exactly one monitor, close it, end at full, and count more than 200000.
		org.eclipse.swt.widgets.Listener shown = e -> {
			if (e.widget instanceof Shell && EditorFixture.find((Shell) e.widget, ProgressBar.class, x -> true) != null) {
				monitors.add((Shell) e.widget);
				e.widget.addListener(SWT.Dispose, d -> {
					ProgressBar bar = EditorFixture.find((Shell) e.widget, ProgressBar.class, x -> true);
					shownAtEnd[0] = bar.getSelection();
					shownAtEnd[1] = bar.getMaximum();
				});
			}
		};
		ed.display.addFilter(SWT.Show, shown);
		ed.dirtree().setSelection(fileItem("r.tbf.xml"));
		ed.dirPopup("Download from repository");
		ed.display.removeFilter(SWT.Show, shown);
		assertEquals(1, monitors.size());
		assertTrue(monitors.get(0).isDisposed());
		assertEquals(shownAtEnd[1], shownAtEnd[0]);
		assertTrue(shownAtEnd[1] > 200000);
		// After the download the file is marked synchronized and gets the tick image, no dialog is
		// left open, and the downloaded file is the one shown.
		assertEquals(CorpusRepository.SYNCRONIZED, status("r.tbf.xml"));
		assertSame(SWTResourceManager.getImage("org/ub/tbfeditor/ui/img/tick.jpg"), fileItem("r.tbf.xml").getImage());
		assertEquals(1, ed.display.getShells().length);
		assertEquals("El gos menja . Això és", TBFNode.getAttributeRecursive(ed.doc(), "wd"));

		ed.dirtree().setSelection(fileItem("r.tbf.xml"));
		ed.select(ed.node(0, 2));
		ed.click("Remove Subtree");
		// The pause gives the save a modification time after the download's. The queued false
		// declines the upload offered after saving, which leaves the file newer than the server's
		// copy.
		Thread.sleep(20);
		ed.warnAnswers.add(false);
		ed.menu("File", "Save");
		assertTrue(ed.warnings.get(ed.warnings.size() - 1).contains("pujar"));
		assertEquals(CorpusRepository.NEWER_THAN_SERVER, status("r.tbf.xml"));

		// Uploading, removing from the server and removing locally all act on r.tbf.xml, which is
		// still selected in the directory tree.
		ed.dirPopup("Upload to repository");
		assertEquals(CorpusRepository.SYNCRONIZED, status("r.tbf.xml"));
		assertEquals("El gos menja Això és", TBFNode.getAttributeRecursive(EditorFixture.read(new File(server, "corpus1/r.tbf.xml")), "wd"));

		ed.dirPopup("Remove from server");
		assertFalse(new File(server, "corpus1/r.tbf.xml").exists());
		assertEquals(CorpusRepository.DONT_EXIST_IN_SERVER, status("r.tbf.xml"));
		ed.dirtree().setSelection(fileItem("r.tbf.xml"));
		ed.dirPopup("Remove");
		assertFalse(new File(home, "corpus1/r.tbf.xml").exists());
		assertEquals(1, ed.expand("corpus1").getItemCount());
	}

	@Test
	void storedConnectionsReconnectAfterARestart() throws Exception {
		ed.prompts.add("secret");
		// Stores the connection in info.xml. After a restart the corpus is not connected until
		// Repositories > Connect repositories, or the popup, reconnects it; each reconnect asks
		// for the password again.
		ed.model.connectCorpus("corpus1", HOST, "editor", "/corpus1");
		ed.model.finalize();
		ed.close();
		ed = new EditorFixture(home);
		assertEquals(CorpusRepository.NOT_CONNECTED, ed.model.getCorpusStatus(new File(home, "corpus1")));
		ed.prompts.add("secret");
		ed.menu("Repositories", "Connect repositories");
		assertEquals(CorpusRepository.CONNECTED, ed.model.getCorpusStatus(new File(home, "corpus1")));
		ed.model.finalize();
		ed.close();
		ed = new EditorFixture(home);
		ed.prompts.add("secret");
		ed.dirtree().setSelection(ed.corpusItem("corpus1"));
		ed.dirPopup("Connect to repository");
		assertEquals(CorpusRepository.CONNECTED, ed.model.getCorpusStatus(new File(home, "corpus1")));
		assertEquals(2, ed.expand("corpus1").getItemCount());
	}

	@Test
	void aCorpusOfAnotherCorporaFolderConnects() throws Exception {
		File other = ed.chooseOtherFolder("repository-other");
		connectThroughDialog("corpusB", "/corpus1");
		assertEquals(CorpusRepository.CONNECTED, ed.model.getCorpusStatus(new File(other, "corpusB")));
		assertTrue(new File(other, "info.xml").exists());
	}

	@Test
	void connectionErrorsAndAnEmptyFolder() throws Exception {
		ed.prompts.add("secret");
		// A remote dir missing on the server must fail and leave the corpus unconnected and the
		// repository not busy. Closing the dialog without OK must warn about nothing.
		Exception wrongDir = org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
				() -> ed.model.connectCorpus("corpus1", HOST, "editor", "/nowhere"));
		assertEquals(CorpusRepository.NOT_CONNECTED, ed.model.getCorpusStatus(new File(home, "corpus1")));
		assertFalse(ed.model.getRepositoryBusy(), wrongDir.getMessage());
		int warned = ed.warnings.size();
		ed.answer(s -> s.close());
		ed.menu("Repositories", "Connect corpus to repository...");
		assertEquals(warned, ed.warnings.size());
		assertEquals(CorpusRepository.NOT_CONNECTED, ed.model.getCorpusStatus(new File(home, "corpus1")));
		ed.prompts.add("secret");
		// The empty remote folder leaves a.tbf.xml local-only: downloading it fails. Once the
		// folder is deleted on the server, uploading fails too, while the local file survives.
		ed.model.connectCorpus("corpus1", HOST, "editor", "/empty");
		assertEquals(1, ed.model.getCorporaFiles(new File(home, "corpus1")).length);
		assertEquals(CorpusRepository.DONT_EXIST_IN_SERVER, status("a.tbf.xml"));
		File corpus = new File(home, "corpus1"), a = new File(corpus, "a.tbf.xml");
		org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> ed.model.getFromRepository(corpus, a));
		assertFalse(ed.model.getRepositoryBusy());
		EditorFixture.deleteAll(new File(server, "empty"));
		org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> ed.model.putIntoRepository(corpus, a));
		assertFalse(ed.model.getRepositoryBusy());
		assertTrue(a.exists());
		ed.model.finalize();
		// Deleting the known-hosts file again and using localhost makes this a first contact once
		// more. A password the server rejects must fail with the user@host message.
		new File("ssh_known_hosts").delete();
		ed.prompts.add("wrong");
		Exception refused = org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
				() -> ed.model.connectCorpus("corpus1", "localhost", "editor", "/corpus1"));
		assertEquals("Unable to connect editor@localhost", refused.getMessage());
	}
}
