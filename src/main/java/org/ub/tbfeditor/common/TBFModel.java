package org.ub.tbfeditor.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.java.manu.ArrayUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/* 
 * This class contains the model, that is an XML document and the listeners attached 
 * to the model. The latter will respond to stimulus from the model. 
 * The single XML document present in the model is read from file and edited, eventually.
 * The changes to the document are passed from the view (on a certain sentence, called the 
 * active sentence) to the model and applied by the latter to the document. 
 * To this purpose, the model maintains the list of roots for all sentences contained in the 
 * document. 
 * Moreover, here we maintain all other relevant properties associated with the xml document, 
 * including file and directory paths pointing to source data. 
 * Finally, here are the listeners attached to the model. These will be notified whenever 
 * either a new file is loaded or document gets modified. They include the selector for 
 * sentences, the editor for the document and all other elements of the view requiring notification 
 * from the model.    
 */   

public class TBFModel {
	/**
	 * Decorator class used when the configured columnlabeler cannot be loaded.
	 */
	public static String DEFAULT_LABELER = "org.ub.tbfeditor.plugin.FATColumnDecorator";

	public Document d; // The actual xml document represented by the in-memory sentence-tree collection
	
	public NodeList treelist; // the list of trees in the document

	private ArrayList<IModelListener> listeners; // Listeners attached to the model
	public ITBFui ui; // The object implementing the TBF user interface
	/**
	 * Index into treelist.
	 */
	private int activesentence; // The (number of) currently active sentence in the document
	
	public File[] corpora; // the directory list of corpora found under the home directory
	public File[] files; // the file list corresponding to the paths contained in the last selected corpus 
	public File homedir; // The root directory for the corpora to be displayed
	public File file; // The current file open
	public File corpus; // The current corpus
	public File labelfile; // The labeling XML file to be used by the editor
	public Properties properties; // The properties (key1="value1" .. keyn="valuen") file which will serve to configure the edition session
	public String propfile; // The path to the properties file to be used
	public boolean modified;
	public Class columndecorator;
	public CorpusRepository repository; 
	
	public boolean wantundo = true;
	
	private TBFStrings tbfstrings;
	
	/**
	 * Values returned by getAttributeValueType.
	 */
	public static int ATTRIBUTE_OPEN_VALUE = 1;
	public static int ATTRIBUTE_LIST_VALUE = 2;
	public static int ATTRIBUTE_YES_NO =     3;

	/**
	 * Properties must be loaded first, because homedir, labeling and columnlabeler are read from
	 * them. homedir is settled before the repository is built on it. A label file that fails to
	 * load is only reported through ui.warn.
	 */
	public TBFModel(ITBFui ui) throws Exception {
		listeners = new ArrayList<IModelListener>();
		this.ui = ui;
		this.getProps();
		homedir = new File(properties.getProperty("homedir"));
		if (homedir.exists() && homedir.isDirectory())
			this.setCorpora();
		else 
			this.setCorporaDir(null);
		repository = new CorpusRepository(homedir,ui);
		labelfile  = new File(properties.getProperty("labeling"));
		try {
			if (labelfile.exists() && labelfile.canRead())
				this.setLabels();
			else
				this.setLabelFile(null);
		} catch (Exception e1) {
			e1.printStackTrace();
			ui.warn(e1.getLocalizedMessage());
		}
		try {
			columndecorator = Class.forName(properties.getProperty("columnlabeler"));
		} catch (Exception e) {
			// The default replaces the unloadable class and is written to the config file, so
			// later starts use it.
			this.setDefaultLabeler(Class.forName(TBFModel.DEFAULT_LABELER));
		}
	}

	public void addListener(IModelListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IModelListener listener) {
		listeners.remove(listener);
	}	
	
	public void setDefaultLabeler(Class labeler) throws Exception {
		properties.setProperty("columnlabeler", labeler.getName());
		// Writes the whole property set to propfile, not only the changed key.
		properties.storeToXML(new FileOutputStream(new File(propfile)),"Properties for TBFEditor");
		this.columndecorator = labeler;
	}
	
	public void setLabelFile(String labelPath) throws Exception  {
		if (labelPath != null) {
			labelfile = new File(labelPath);
		} else {
			labelfile = new File(ui.askForFile("Enter labeling XML file", new String[]{"*.xml"}, "."));
		}
		setLabels();
		// Stored only after setLabels succeeds, so a label file that fails to load is not saved to
		// the config.
		properties.setProperty("labeling",labelfile.getAbsolutePath());
		properties.storeToXML(new FileOutputStream(new File(propfile)),"Properties for TBFEditor");
	}
	
	public void setLabels() throws Exception  {
		tbfstrings = new TBFStrings(labelfile.getAbsolutePath(), this);
	}
	
	public void setCorporaDir(String dirPath) throws Exception  {
		if (dirPath != null) {
			homedir = new File(dirPath); 
		} else {
			dirPath = ui.askForDirectory("Enter directory with corpora", ".");
			// Null means the user cancelled. homedir and the config stay unchanged.
			if (dirPath == null) return;
			homedir = new File(dirPath);
		}
		setCorpora();
		repository = new CorpusRepository(homedir,ui);
		properties.setProperty("homedir",homedir.getAbsolutePath());
		properties.storeToXML(new FileOutputStream(new File(propfile)),"Properties for TBFEditor");
	}
	
	public void setCorpora() {
		// Accepts subdirectories only, skipping names ending in .xml or .XML and names starting
		// with a dot. File.listFiles gives null when homedir is not a readable directory.
		corpora = homedir.listFiles( new FilenameFilter() {
		    public boolean accept( File dir, String name ) {
		       return (
		            (new File(dir.getAbsolutePath() + "/" + name)).isDirectory()
		            && !name.matches(".*\\.(xml|XML)")
		            && !name.startsWith(".")
		       );
		    }
		});
	}

	/**
	 * properties falls back to defprops for any key missing from the file. With no config file,
	 * the defaults are written out and then read back.
	 */
	private void getProps() throws Exception  { 
		propfile = "config.tbfeditor.xml"; // Expected path for the configuration properties 
		Properties defprops = new Properties();
		defprops.setProperty("homedir", "./data");
		defprops.setProperty("labeling",  "./nodenames.xml");
		defprops.setProperty("columnlabeler",  TBFModel.DEFAULT_LABELER);
		properties = new Properties(defprops);
		try {
			properties.loadFromXML(new FileInputStream(new File(propfile)));
		} catch (FileNotFoundException e1) {
			defprops.storeToXML(new FileOutputStream(new File(propfile)),"Properties for TBFEditor");
			properties.loadFromXML(new FileInputStream(new File(propfile)));
		}
	}

	public void save() throws IOException {
		this.save(file.getAbsolutePath());
	}
	
	public void save(String file) throws IOException {
		XMLDocFactory.writeToFile(d, file);
		// Listeners hear of the change only when there were unsaved edits.
		if (modified) {for (IModelListener l : listeners) {if (l == null) continue; l.setModified(false);}}
		modified = false;
	}
	
	/**
	 * Matches by node identity. A node not in treelist leaves the active sentence unchanged.
	 */
	public void setSentence(Node n) {
		for (int i=0; i<treelist.getLength(); i++)           // The loop counter increases on every tree
		{
		    if (treelist.item(i)==n) {
		    	setSentence(i);
		    	break;
		    }
		}
	}
	
	public void setSentence(int idx) {
		activesentence = idx;
		for (IModelListener l : listeners) { 
			if (l == null) continue;
			l.setNode(this.getActiveTree());
		}
	}

	/**
	 * A null or nonexistent file gives an empty document, and file is set to null. Other names
	 * must end in .tbf.xml with any case, e.g. "a.TBF.xml" passes and "a.xml" returns with nothing
	 * changed.
	 */
	public void setFile(File file) throws ParserConfigurationException, IOException, SAXException {
		if (file == null || !file.exists()) {
			d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			this.file = null;
		} else {
			if (!file.toString().matches(".*\\.[Tt][Bb][Ff]\\.[Xx][Mm][Ll]$"))
				return;
			if (modified) {
				// Runs before the new document replaces d, so pending edits can still be saved.
				ui.saveChangesIfDesired();
			}
			d = XMLDocFactory.readFromFile(file.getAbsolutePath());
			this.file = file;
			activesentence = 0;    
			ui.resetOperator(); 
		}
		resetDocument(d);
	}

	public void removeFile(File corpus, File f) {
		f.delete();
	}
	
	public void setNode(Node n) {
		for (IModelListener l : listeners) {if (l == null) continue; l.setNode(n);}
	}
	
	public Node getActiveTree() {
		// NodeList.item returns null for an index outside the list.
		return treelist.item(activesentence);
	}
	
	public int getActiveTreeNo() {
		return activesentence;
	}
	
	public void setModified(boolean modified) {
		// Listeners are called only on a real change, and before the field is updated.
		if (modified   != this.modified) {
			for (IModelListener l : listeners) {if (l == null) continue; l.setModified(modified);}
			this.modified = modified;
		}
	}

	public void resetDocument() {
		// The operator prepares node data before listeners receive the sentence list.
		if (ui.getOperator() != null) {
			ui.getOperator().assignNodeData(treelist);
			ui.getOperator().resetToReview(d);
		}
		for (IModelListener l : listeners) {
			if (l == null) continue;
			l.setFile(file != null ? file.getName() : "");
			l.setSentenceList(treelist);
		}
	}

	public void resetDocument(Document d) {
		this.d = d;
		// getElementsByTagName gives a live list of all sentence elements in document order, at
		// any depth.
		this.treelist = d.getElementsByTagName("sentence");  // get the list of all sentences in the current document
		resetDocument();
	}
	
	/**
	 * Reads f, sets lng on its root element and writes it back. On failure the user is asked, and
	 * declining raises an exception.
	 */
	public void setLanguage(File f, String lng) throws Exception {
		try {
			Document d = XMLDocFactory.readFromFile(f.getAbsolutePath());
			Node root = d.getDocumentElement();
			TBFNode.newAttribute(root,"lng",lng);
			XMLDocFactory.writeToFile(d, f.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			if (!ui.warn("An error occurred assigning language to "+f.getName()+". Continue ?")) {
				throw (new Exception("An error occurred assigning language to "+f.getName())); 
			}
		}
	}


	public File[] getCorpora() {
		return corpora;
	}

	public File[] getCorporaFiles(File corpus) {
		File[] localfiles = corpus.listFiles(new TbfXmlFilenameFilter());
		File[] remotefilesarray = new File[0];
		if (repository != null)
			remotefilesarray = repository.getRemoteFiles(corpus);
		// The local .tbf.xml files and the remote files are merged with a name order that ignores
		// case. The result is also kept in files.
		files = ArrayUtils.merge(localfiles, remotefilesarray, new Comparator<File>() { public int compare(File o1, File o2){return o1.getName().compareToIgnoreCase(o2.getName());}});
				
		return files;
	}

	public void sentenceChanged() {
		for (IModelListener l : listeners) {if (l == null) continue; l.nodeChanged(getActiveTree());}
	}

	public void selectedNodeChanged(Node n) {
		for (IModelListener l : listeners) {if (l == null) continue; l.nodeChanged(n);}
	}
	
	public int getAttributeValueType(String att) {
		if (tbfstrings.isOpenAtt(att)) return ATTRIBUTE_OPEN_VALUE;
		if (tbfstrings.isYesNo(att)) return ATTRIBUTE_YES_NO;
		return ATTRIBUTE_LIST_VALUE;
	}

	public AttributeData getPossibleAttributeNames(Object n) {
		return tbfstrings.getAttNames((Node)n,TBFStrings.NEW);
	}
	
	public AttributeData getPossibleAttributeValues(Object n, String att) throws Exception {
		return tbfstrings.getAttValues((Node)n, att);
	}

	public String getDefaultAttributeValue(String att) {
		return tbfstrings.getDefaultValue(att);
	}
	
	public AttributeData getPossibleNodeNames(Object n) {
		return tbfstrings.getNodeNames((Node)n,TBFStrings.NEW);
	}
	
	public AttributeData getPossibleNodeNames(Node n) {
		return tbfstrings.getNodeNames(n,TBFStrings.NEW);
	}
	
	public boolean getNodeOnlyTerminal(Node n) {
		return tbfstrings.getNodeOnlyTerminal(n);
	}
	public TBFStrings.Implication[] getImplication(String att) {
		return tbfstrings.getImplicationsForAttribute(att);
	}

	public TBFStrings.Implication[] getImplication(String att, String val) {
		return tbfstrings.getImplicationsForAttributeValue(att, val);
	}

	public void connectCorpus(String corpus, String host, String username, String remotedir) throws Exception {
		repository.connectCorpus(corpus, host, username, remotedir);
	}

	public void connectCorpus(File corpus) throws Exception {
		repository.connect(corpus);
	}
	
	public void connectAllCorpora() throws Exception {
		repository.connectAllCorpora();
	}

	public int getFileStatus(File corpus, File file) {
		return repository.getFileStatus(corpus, file);
	}

	public int getCorpusStatus(File corpus) {
		return repository.getCorpusStatus(corpus);
	}

	
	public void getFromRepository(File corpus, File file) throws Exception {
		repository.getFromRepository(corpus,file);
		this.setFile(file);
		// Cleared after loading, since the file was just fetched.
		modified = false;
	}
	
	public void putIntoRepository(File corpus, File file) throws Exception {
		// The user is offered a save before upload, so the file sent can include the current
		// edits.
		if (modified) {ui.saveChangesIfDesired();}
		repository.putIntoRepository(corpus,file);
	}
	
	public void resetFileStatusInUI() {
		for (IModelListener l : listeners) {if (l == null) continue; l.fileStatusChanged();}
	}
	
	public void resetFileStatus() {
		repository.resetFileStatus();
	}
	
	public void resetFileStatus(File corpus) {
		repository.resetFileStatus(corpus);
	}

	public void resetFileStatus(File corpus, File file) {
		repository.resetFileStatus(corpus,file);
	}
	
	public void removeFromRepository(File corpus, File file) throws Exception {
		repository.removeFromRepository(corpus,file);
	}

	public boolean getRepositoryBusy() {
		return repository.busy;
	}
	
	@Override
	public void finalize() {
		repository.finalize();
	}

	public File getCorpus() {
		return corpus;
	}

	public void setCorpus(File corpus) {
		this.corpus = corpus;
	}

	public boolean wantUndo() {
		return wantundo;
	}
}
