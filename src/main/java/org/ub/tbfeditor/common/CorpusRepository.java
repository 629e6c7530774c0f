package org.ub.tbfeditor.common;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.java.manu.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CorpusRepository {

	/**
	 * Negative values are unknown or failure states, and non-negative values are connection or
	 * sync states.
	 */
	public static int DONT_EXIST_IN_SERVER = -1;
	public static int DONT_EXIST_IN_LOCAL = -3;
	public static int NO_INFO = -4;
	public static int NOT_CONNECTED = -2;
	public static int OK = 0;
	public static int SYNCRONIZED = 1;
	public static int NEWER_THAN_SERVER = 2;
	public static int OLDER_THAN_SERVER = 3;
	public static int CONFLICT_WITH_SERVER = 4;
	public static int CONNECTED = 5;

	/**
	 * This file is read and rewritten in the repository root directory, and each of its
	 * subdirectories is one corpus.
	 */
	public static String INFO_FILE_NAME = "info.xml";// The name of the xml file
														// that contains
														// information about all
														// the corpora present
														// in the local
														// repository.

	HashMap<String, CorpusInfo> corpusinfo;// Contains all information necessary
											// (local and remote) to interact
											// with remote repositories :
											// hostname, username, remotedir,
											// information abotu all the files
											// (local and remote), syncro
											// status, etc.
	HashMap<String, HashMap<String, ChannelSftp>> connections;// Stores all the
																// connections
																// to the ssh
																// servers
																// allowing the
																// same
																// connection to
																// be used for
																// several
																// repositories
																// (that's why
																// it needs 2
																// keys, one for
																// host, one for
																// user).

	File info;// The xml file that corresponds to CorpusRepository.corpusinfo
	ITBFui ui;// Link to the gui, to allow communication with the user (prompt,
				// warn, etc.)
	public boolean busy;// A flag that is set to True when a situation occurs
						// where the same file cannot be modifed twice at a
						// time, independently if it comes from the same
						// document or not.

	String homedir;

	/**
	 * Represents the data kept in the server relative to a remote file.
	 * 
	 */
	class FileInfo {
		public long lastmodified;
		/**
		 * lastmodified is the SFTP mtime, in seconds.
		 */
		public long size;
		public String name;

		FileInfo(String name, long lastmodified, long size) {
			this.lastmodified = lastmodified;
			this.name = name;
			this.size = size;
		}
	}

	/**
	 * Represents the data kept in the client (local machine) relative to a
	 * remote file. DO NOT CONFUSE WITH FileInfo, which contains data for files
	 * kept in the server.
	 * 
	 */
	class LocalFileInfo {
		public long dlLocalTime;// The local repository's file last modification
								// time
		public long dlRemoteTime;// The remote repository's file last
									// modification time

		public LocalFileInfo(long dlLocalTime, long dlRemoteTime) {
			super();
			this.dlLocalTime = dlLocalTime;
			this.dlRemoteTime = dlRemoteTime;
		}

	}

	/**
	 * Represents the data kept in the client (local machine) relative to a
	 * remote repository.
	 * 
	 */
	class CorpusInfo {
		String name;
		String host;
		String username;
		String remotedir;
		String localdir;
		HashMap<String, FileInfo> remotefiles;
		HashMap<String, LocalFileInfo> localfiles;
		ChannelSftp sftp;
		int status = NO_INFO;

		/**
		 * Creates a new CorpusInfo object, receiving a name for the repository
		 * and creating an empty CorpusInfo structure.
		 * 
		 * @param name
		 */
		public CorpusInfo(String name) {
			this.name = name;
			remotefiles = new HashMap<String, CorpusRepository.FileInfo>();
			localfiles = new HashMap<String, CorpusRepository.LocalFileInfo>();
			// Uses the outer homedir, so the outer constructor must set homedir before any
			// CorpusInfo is built.
			localdir = homedir + "/" + name;

			getLocalFilesInfo();

		}

		/**
		 * Creates a new CorpusInfo object, receiving a <corpus> node and a
		 * reference to the ITBFui, to allow communication with the user
		 * (prompt,warn, etc.). It basically populates the new CorpusInfo object
		 * with the data read from an xml file.
		 * 
		 * @param n
		 * @param ui
		 * @throws Exception
		 */
		public CorpusInfo(Node n, ITBFui ui) throws Exception {
			this(n.getAttributes().getNamedItem("name").getNodeValue());
			this.host = n.getAttributes().getNamedItem("host").getNodeValue();
			this.username = n.getAttributes().getNamedItem("username")
					.getNodeValue();
			this.remotedir = n.getAttributes().getNamedItem("remotedir")
					.getNodeValue();

			localdir = homedir + "/" + name;

			// A corpus counts as configured only when all three fields are non-empty. populateNode
			// writes null fields as "", which reads back as NO_INFO.
			if (!host.equals("") && !username.equals("")
					&& !remotedir.equals("")) {
				status = NOT_CONNECTED;
			} else {
				status = NO_INFO;
			}

			for (int i = 0; i < n.getChildNodes().getLength(); i++) {
				try {
					Node s = n.getChildNodes().item(i);
					if (s.getNodeType() == Node.ELEMENT_NODE) {
						String name = s.getAttributes()
								.getNamedItem("filename").getNodeValue();
						try {
							localfiles.put(
									name,
									new LocalFileInfo(
											new Long(s.getAttributes()
													.getNamedItem(
															"downloadlocaltime")
													.getNodeValue()),
											new Long(s.getAttributes()
													.getNamedItem(
															"downloadremotetime")
													.getNodeValue())));
						} catch (Exception e) {
							// Missing or non-numeric times become -1. This never matches a real
							// mtime, so the file shows as a conflict until it is transferred
							// again.
							localfiles.put(name, new LocalFileInfo(-1, -1));
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		public void connect(String host, String username, String remotedir)
				throws Exception {
			this.host = host;
			this.username = username;
			this.remotedir = remotedir;
			// A failed attempt leaves status NOT_CONNECTED. It becomes CONNECTED only after both
			// the remote and the local listings succeed.
			connect();
		}

		/**
		 * Connects to a remote repository. If there is already an sftp channel
		 * open for that host and user, it's used. Otherwise a new one is
		 * created and stores for later uses.
		 * 
		 * @throws Exception
		 */
		public void connect() throws Exception {
			status = NOT_CONNECTED;
			if (host.equals("") || username.equals("")
					|| remotedir.equals("")) {
				status = NO_INFO;
				throw new Exception("Some data is missing for correct connecting.");
			}
			try {
				// If this host has no map yet, get(host) returns null and the chained call throws.
				// That exception is caught on purpose, just like a missing or closed channel, and
				// it leads to opening a new session.
				sftp = connections.get(host).get(username);
				if (sftp == null || !sftp.isConnected()) {
					throw new Exception();
				}
			} catch (Exception e) {
				try {
					JSch ssh = new JSch();
					// JSch checks host keys against this file in the working directory. Starting
					// with an empty file makes every new host key go through promptYesNo on the
					// user.
					if (!(new File("ssh_known_hosts")).exists())
						(new File("ssh_known_hosts")).createNewFile();

					ssh.setKnownHosts("ssh_known_hosts");
					Session session = ssh.getSession(username, host);

					session.setUserInfo(new TheUserInfo(ui));

					session.connect();
					Channel channel = session.openChannel("sftp");
					channel.connect();
					sftp = (ChannelSftp) channel;

					// This is to see if the path exists or not to confirm
					// the user's login.
					sftp.lstat(remotedir);
					HashMap<String, ChannelSftp> hostcons = connections
							.get(host);
					if (hostcons == null) {
						hostcons = new HashMap<String, ChannelSftp>();
						connections.put(host, hostcons);
					}
					hostcons.put(username, sftp);

				} catch (JSchException e1) {
					throw new Exception("Unable to connect " + username + "@"
							+ host);
				}
			}

			getRemoteFilesInfo();
			getLocalFilesInfo();

			status = CONNECTED;

		}

		/**
		 * Reads information about all the files contained in the remote
		 * repository (name, last modification time, size). It does not
		 * download the files, merely gets information about them.
		 * 
		 * @throws Exception
		 */
		public void getRemoteFilesInfo() throws Exception {
			// This is to see if the path exists or not to retrieve the
			// list of files.
			sftp.lstat(remotedir);

			Vector files = null;
			try {
				// Only files ending in .tbf.xml are listed. Other files in remotedir are ignored.
				files = sftp.ls(remotedir + "/*.tbf.xml");
				status = CONNECTED;
			} catch (SftpException e) {
				e.printStackTrace();
				// Id 2 is the SFTP "no such file" code: the directory exists but holds no
				// *.tbf.xml files. The listing is cleared but connect() still fails, so an empty
				// corpus counts as not connected.
				if (e.id == 2) {
					status = CONNECTED;
					remotefiles.clear();
					throw new Exception("No files found in " + remotedir);
				} else {
					status = NOT_CONNECTED;
					throw new Exception("Unable to retrieve files from "
							+ remotedir + " (Please, confirm path)");
				}
			}

			// The cache is cleared only after ls succeeds, so any other failure keeps the previous
			// listing.
			remotefiles.clear();
			for (Object file : files) {
				ChannelSftp.LsEntry f = (ChannelSftp.LsEntry) file;
				String name = f.getFilename();
				remotefiles.put(name, new FileInfo(name, f.getAttrs().getMTime(), f.getAttrs().getSize()));
			}

		}

		/**
		 * Reads information about all the files contained in the local
		 * repository. It does not keep those files neither in a program
		 * structure or in a real disk directory.
		 */
		public void getLocalFilesInfo() {
			File localdirfile = new File(localdir);
			ArrayList<String> present = new ArrayList<String>();
			// localdir must be an existing directory, because listFiles returns null for anything
			// else.
			for (File f : localdirfile.listFiles()) {

				LocalFileInfo lfi = localfiles.get(f.getName());
				if (lfi == null) {
					localfiles.put(f.getName(), new LocalFileInfo(-1, -1));
				}
				present.add(f.getName());

			}
			// Iterates over a copy of the keys so that entries can be removed during the loop.
			for (String s : new ArrayList<String>(localfiles.keySet())) {
				if (!present.contains(s)) {
					localfiles.remove(s);
				}
			}
		}

		/**
		 * Takes a node parameter (usually an empty <corpus> node) and populates
		 * it with all the data in the CorpusInfo object.
		 * 
		 * @param parent
		 * @return
		 */
		public Node populateNode(Node parent) {
			Document d = parent.getOwnerDocument();
			Attr attr = d.createAttribute("name");
			attr.setNodeValue((name != null) ? name : "");
			parent.getAttributes().setNamedItem(attr);

			attr = d.createAttribute("host");
			attr.setNodeValue((host != null) ? host : "");
			parent.getAttributes().setNamedItem(attr);

			attr = d.createAttribute("username");
			attr.setNodeValue((username != null) ? username : "");
			parent.getAttributes().setNamedItem(attr);

			attr = d.createAttribute("remotedir");
			attr.setNodeValue((remotedir != null) ? remotedir : "");
			parent.getAttributes().setNamedItem(attr);

			for (String s : localfiles.keySet()) {
				Node n = d.createElement("file");
				Attr fa = d.createAttribute("filename");
				fa.setNodeValue(s);
				n.getAttributes().setNamedItem(fa);

				fa = d.createAttribute("downloadlocaltime");
				fa.setNodeValue(String.valueOf(localfiles.get(s).dlLocalTime));
				n.getAttributes().setNamedItem(fa);

				fa = d.createAttribute("downloadremotetime");
				fa.setNodeValue(String.valueOf(localfiles.get(s).dlRemoteTime));
				n.getAttributes().setNamedItem(fa);

				parent.appendChild(n);
			}

			return parent;
		}

		/**
		 * Resets the information about files at the same time it adds the
		 * information about files missing from the local repository and that
		 * appear in the server.
		 */
		public void resetFilesStatus() {
			// Errors are ignored. A failed remote listing skips the local rescan as well.
			try {
				getRemoteFilesInfo();
				getLocalFilesInfo();
			} catch (Exception e) {

			}
		}

		/**
		 * Resets information about a single file.
		 * 
		 * @param file
		 */
		public void resetFileStatus(File file) {
			if (!file.exists()) {
				localfiles.remove(file.getName());
			}
			try {
				FileInfo remote = remotefiles.get(file.getName());
				// A name missing from remotefiles makes remote null. That exception, like a failed
				// lstat, drops the entry, so the file then reports DONT_EXIST_IN_SERVER.
				long remotetime = sftp.lstat(remotedir + "/" + file.getName())
						.getMTime();
				remote.lastmodified = remotetime;
			} catch (Exception e) {
				remotefiles.remove(file.getName());
			}
		}

		/**
		 * Returns an integer that represents the status of a file in the
		 * repository relatively to a local file copy. IMPORTANT: the local file
		 * copy is never kept inside memory, therefore this operation relies on
		 * the "files information" that is kept in a structure much like that of
		 * the info.xml file.
		 * 
		 * @param file
		 * @return
		 */
		public int getFileStatus(File file) {
			if (sftp == null || !sftp.isConnected()) {
				return NOT_CONNECTED;
			}

			FileInfo remote = remotefiles.get(file.getName());
			if (remote == null) {
				return DONT_EXIST_IN_SERVER;
			}

			LocalFileInfo local = localfiles.get(file.getName());
			if (local == null) {
				return DONT_EXIST_IN_LOCAL;
			}

			// dlRemoteTime holds the server mtime in seconds, while dlLocalTime holds
			// File.lastModified in milliseconds. Each is compared only with its own source, so the
			// units never mix. Example: record (5000, 1000), server 1000, file 6000 gives
			// NEWER_THAN_SERVER. A file at 6000 with server 1200 gives CONFLICT. Placeholder
			// records (-1, -1) always end in CONFLICT.
			if ((local.dlRemoteTime == remote.lastmodified)
					&& (local.dlLocalTime == file.lastModified())) {
				return SYNCRONIZED;
			}

			if ((local.dlRemoteTime == remote.lastmodified)
					&& (local.dlLocalTime < file.lastModified())) {
				return NEWER_THAN_SERVER;
			}

			if ((local.dlRemoteTime < remote.lastmodified)
					&& (local.dlLocalTime == file.lastModified())) {
				return OLDER_THAN_SERVER;
			}

			return CONFLICT_WITH_SERVER;
		}

		/**
		 * Sets the remote and local times for a LocalFileInfo object without
		 * actually downloading and uploading a file to the server.
		 * 
		 * @param file
		 * @param localtime
		 * @param remotetime
		 */
		public void setFileTimes(String file, long localtime, long remotetime) {
			LocalFileInfo lfi = localfiles.get(file);
			if (lfi == null) {
				lfi = new LocalFileInfo(localtime, remotetime);
				localfiles.put(file, lfi);
			} else {
				lfi.dlLocalTime = localtime;
				lfi.dlRemoteTime = remotetime;
			}
		}

		/**
		 * Uploads a file to its corresponding corpus. Receives a real file on a
		 * disk that it then attempts to upload to the server.
		 * 
		 * @param file
		 * @throws Exception
		 */
		public void uploadFile(File file) throws Exception {
			try {
				sftp.put(file.getAbsolutePath(), remotedir + "/"
						+ file.getName(), ui.getProgressDialog());
				// The times are taken from the server after the put, not from the local file, so
				// the next getFileStatus compares like with like and reports SYNCRONIZED.
				SftpATTRS attrs = sftp.lstat(remotedir + "/" + file.getName());
				remotefiles.put(file.getName(), new FileInfo(file.getName(),
						attrs.getMTime(), attrs.getSize()));
				setFileTimes(file.getName(), file.lastModified(),
						attrs.getMTime());
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Could not upload file " + file.getName());
			}

		}

		/**
		 * Downloads a file from its corresponding corpus. Receives a real file
		 * on a disk used to retrieve a remote file. IN CASE OF PROBLEMS the old
		 * version of the file remains in place.
		 * 
		 * @param file
		 * @throws Exception
		 */
		public void downloadFile(File file) throws Exception {
			try {
				// The server mtime is read before the transfer, and the local mtime is recorded
				// after the rename. Together these make the new copy report SYNCRONIZED.
				long remotetime = sftp.lstat(remotedir + "/" + file.getName())
						.getMTime();
				sftp.get(remotedir + "/" + file.getName(), "tmp1",
						ui.getProgressDialog());

				sftp.ls(".");

				try {
					XMLDocFactory.readFromFile("tmp1");
				} catch (Exception e) {
					System.err.println("Transfer failed for " + file.getName());
					e.printStackTrace();
					File tmp = new File("tmp1");
					try {
						tmp.delete();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					throw new Exception("Transfer failed for " + file.getName());
				}

				File tmp = new File("tmp1");
				File tmp2 = new File("tmp2");
				// The existing file is moved aside to tmp2 first. If tmp1 cannot take its place,
				// it is renamed back, so the previous version survives. tmp1 and tmp2 live in the
				// working directory, so only one download may run at a time.
				if (file.exists()) {
					if (!file.renameTo(tmp2)) {
						throw new Exception("Problems with local file 2 "
								+ file);
					}
				}

				if (!tmp.renameTo(file)) {
					tmp2.renameTo(file);
					throw new Exception("Problems with local file " + file);
				}
				tmp2.delete();
				setFileTimes(file.getName(), file.lastModified(), remotetime);
			} catch (SftpException e) {
				throw new Exception(file.getName()
						+ " could not be downloaded : " + e.getMessage());
			}
		}

		/**
		 * Removes a file from its corresponding repository.
		 * 
		 * @param f
		 * @throws Exception
		 */
		public void removeFile(File f) throws Exception {
			if (sftp == null || !sftp.isConnected()) {
				throw new Exception("Notconnected.");
			}

			try {
				sftp.rm(remotedir + "/" + f.getName());
			} catch (Exception e) {
				throw new Exception(
						"Unable to remove file from repository : " + remotedir
								+ "/" + f.getName());
			}
		}
	}

	/**
	 * Creates a new CorpusRepository object using a directory that corresponds
	 * to the local repository. It takes care of reading the info.xml file
	 * contained inside.
	 * 
	 * @param dir
	 * @param ui
	 */
	public CorpusRepository(File dir, ITBFui ui) {
		corpusinfo = new HashMap<String, CorpusInfo>();
		connections = new HashMap<String, HashMap<String, ChannelSftp>>();
		homedir = dir.getPath();
		busy = false;
		this.ui = ui;

		try {
			if (dir != null) {
				if (dir.isDirectory()) {
					info = new File(dir.getAbsolutePath() + "/"
							+ INFO_FILE_NAME);
					// On first use, every subdirectory becomes a corpus without connection data,
					// and the file is written at once.
					if (!info.exists()) {
						info.createNewFile();
						createInfoData(dir);
						writeInfoData(info);
					} else {
						readInfoData(info);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void connectAllCorpora() throws Exception {
		ArrayList<String> notconnected = new ArrayList<String>();
		busy = true;
		// Keeps going after a failure and reports all failed corpus names together in one
		// exception.
		for (String corpus : corpusinfo.keySet()) {
			try {
				corpusinfo.get(corpus).connect();
			} catch (Exception e) {
				e.printStackTrace();
				notconnected.add(corpus);
			}
		}
		if (notconnected.size() > 0) {
			busy = false;
			throw new Exception(
					"Some corpus could not be connected or contained no files (confirm path): "
							+ StringUtils.join(", ", notconnected));
		}
		busy = false;

	}

	public void connect(File corpus) throws Exception {
		CorpusInfo ci = corpusinfo.get(corpus.getName());
		if (ci == null) {
			throw new Exception("Unknown corpus " + corpus.getName());
		}

		busy = true;
		try {
			ci.connect();
		} catch (Exception e) {
			// busy is cleared on both paths so that a failed connection does not leave the flag
			// set.
			busy = false;
			throw e;
		}
		busy = false;

	}

	/**
	 * Returns the list of files contained in a repository. The files are not
	 * actual disk files, but merely File objects that contain the name and path
	 * of those files.
	 * 
	 * @param corpus
	 * @return
	 */
	public File[] getRemoteFiles(File corpus) {
		try {
			ArrayList<File> files = new ArrayList<File>();
			CorpusInfo ci = corpusinfo.get(corpus.getName());
			if (ci == null) {
				return new File[0];
			}
			for (String s : ci.remotefiles.keySet()) {
				// These paths point into the local corpus directory and may not exist on disk yet.
				files.add(new File(ci.localdir + "/" + s));
			}

			return files.toArray(new File[0]);
		} catch (Exception e) {
			return new File[0];
		}
	}

	/**
	 * Initially populates the corpusinfo structure with the information of all
	 * the corpora in the local repository. It should only be used the first
	 * time the repository is initialized.
	 * 
	 * @param dir
	 */
	public void createInfoData(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				corpusinfo.put(f.getName(), new CorpusInfo(f.getName()));
			}
		}
	}

	/**
	 * Writes the repository description and information about all the files in
	 * it into an info.xml file.
	 * 
	 * @param infofile
	 * @throws Exception
	 */
	public void writeInfoData(File infofile) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.newDocument();
		Node info = d.appendChild(d.createElement("corpusinfo"));
		for (String s : corpusinfo.keySet()) {
			Node n = d.createElement("corpus");
			n = corpusinfo.get(s).populateNode(n);
			info.appendChild(n);
		}
		// Replaces the whole file from the in-memory map and writes it as UTF-8.
		Writer output = new OutputStreamWriter(new FileOutputStream(infofile),
				"UTF8");
		output.write(TBFNode.toString(d));
		output.close();
	}

	/**
	 * Attempts populating the HashMap<String,CorpusInfo> corpusinfo from an xml
	 * file.
	 * 
	 * @param infofile
	 * @throws Exception
	 */
	public void readInfoData(File infofile) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(infofile);
		NodeList corpora = d.getElementsByTagName("corpus");
		for (int i = 0; i < corpora.getLength(); i++) {
			Node n = corpora.item(i);
			String name = n.getAttributes().getNamedItem("name").getNodeValue();
			// If two <corpus> elements share a name, the later one wins.
			corpusinfo.put(name, new CorpusInfo(n, ui));
		}
	}

	public void connectCorpus(String corpus, String host, String username,
			String remotedir) throws Exception {
		CorpusInfo ci = corpusinfo.get(corpus);
		if (ci == null) {
			// An unknown name gets a new entry, which scans localdir, so that directory must
			// already exist. info.xml is rewritten only after a successful connection.
			ci = new CorpusInfo(corpus);
			corpusinfo.put(corpus, ci);
		}

		busy = true;
		try {
			ci.connect(host, username, remotedir);
		} catch (Exception e) {
			busy = false;
			throw e;
		}
		busy = false;
		writeInfoData(info);
	}

	public int getCorpusStatus(File corpus) {
		try {
			return corpusinfo.get(corpus.getName()).status;
		} catch (Exception e) {
			return NO_INFO;
		}
	}

	public int getFileStatus(File corpus, File file) {
		try {
			return corpusinfo.get(corpus.getName()).getFileStatus(file);
		} catch (Exception e) {
			return NO_INFO;
		}
	}

	/**
	 * Resets the status of all files in the local repository.
	 */
	public void resetFileStatus() {
		busy = true;
		for (String s : corpusinfo.keySet()) {
			corpusinfo.get(s).resetFilesStatus();
		}
		try {
			writeInfoData(info);
		} catch (Exception e) {
		}
		busy = false;
	}

	/**
	 * Resets the status of all files in a certain repository.
	 * 
	 * @param corpus
	 */
	public void resetFileStatus(File corpus) {
		busy = true;
		try {
			corpusinfo.get(corpus.getName()).resetFilesStatus();
		} catch (Exception e) {
		}
		busy = false;
		try {
			writeInfoData(info);
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the status of a single file in a given repository.
	 * 
	 * @param corpus
	 * @param file
	 */
	public void resetFileStatus(File corpus, File file) {
		busy = true;
		try {
			corpusinfo.get(corpus.getName()).resetFileStatus(file);
		} catch (Exception e) {
		}
		busy = false;
		try {
			writeInfoData(info);
		} catch (Exception e) {
		}
	}

	public void getFromRepository(File corpus, File file) throws Exception {
		getFromRepository(corpus, file, true);
	}

	/**
	 * Downloads a single file from a given corpus in the repository.
	 * 
	 * @param corpus
	 * @param file
	 * @throws Exception
	 */
	public void getFromRepository(File corpus, File file, boolean save)
			throws Exception {
		CorpusInfo ci = corpusinfo.get(corpus.getName());
		if (ci == null) {
			throw new Exception("Unknown repository or not connected");
		}

		if (ci.status != CONNECTED) {
			throw new Exception("Not connected");
		}

		busy = true;
		try {
			ci.downloadFile(file);
		} finally {
			busy = false;
		}
		// Passing false lets callers transfer several files and write info.xml once at the end.
		if (save) {
			writeInfoData(info);
		}
	}

	public void putIntoRepository(File corpus, File file) throws Exception {
		putIntoRepository(corpus, file, true);
	}

	/**
	 * Uploads a single file from a given corpus in the repository.
	 * 
	 * @param corpus
	 * @param file
	 * @throws Exception
	 */
	public void putIntoRepository(File corpus, File file, boolean save)
			throws Exception {
		CorpusInfo ci = corpusinfo.get(corpus.getName());
		if (ci == null) {
			throw new Exception("Unknown repository or not connected");
		}

		if (ci.status != CONNECTED) {
			throw new Exception("Not connected");
		}

		busy = true;
		try {
			ci.uploadFile(file);
		} finally {
			busy = false;
		}
		if (save) {
			writeInfoData(info);
		}
	}

	public void removeFromRepository(File corpus, File f) throws Exception {
		CorpusInfo ci = corpusinfo.get(corpus.getName());
		if (ci == null) {
			throw new Exception("Unknown repository or not connected");
		}

		if (ci.status != CONNECTED) {
			throw new Exception("Not connected");
		}

		busy = true;
		// remotefiles and info.xml are left unchanged here. The entry disappears at the next
		// refresh.
		ci.removeFile(f);
		busy = false;
	}

	public class TheUserInfo implements UserInfo {
		ITBFui ui;
		String passphrase;
		String pswd;

		public TheUserInfo(ITBFui ui) {
			this.ui = ui;
		}

		@Override
		public String getPassphrase() {
			return passphrase;
		}

		@Override
		public String getPassword() {
			return pswd;
		}

		@Override
		public boolean promptPassphrase(String arg0) {
			// A null answer means the user cancelled, and returning false stops JSch from trying
			// this method.
			passphrase = ui.prompt(arg0);
			if (passphrase != null) {
				return true;
			}
			return false;
		}

		@Override
		public boolean promptPassword(String arg0) {
			pswd = ui.prompt(arg0, "", true);
			if (pswd != null) {
				return true;
			}
			return false;
		}

		@Override
		public boolean promptYesNo(String arg0) {
			// The boolean from warn decides whether JSch accepts an unknown host key.
			return ui.warn(arg0);
		}

		@Override
		public void showMessage(String arg0) {
			ui.warn(arg0);
		}
	}

	@Override
	public void finalize() {
		// Each shared channel is closed once per host and user, with its session disconnected
		// first.
		for (String s : connections.keySet()) {
			for (String r : connections.get(s).keySet()) {
				try {
					connections.get(s).get(r).getSession().disconnect();
				} catch (JSchException e) {
					e.printStackTrace();
				}
				connections.get(s).get(r).exit();
			}
		}
	}
}
