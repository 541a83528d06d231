/*
 * Holds every user setting in one Java-serialized object, shared through the static instance.
 * getInstance loads that instance lazily from the default file, and BelvaBex.setPrefs replaces it
 * directly. load falls back to fresh defaults when the file is missing or cannot be read. flush
 * always writes the current instance, whatever file it targets. Getters hand out the live lists,
 * so changes made through them are saved on the next flush.
 */
package belvabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's settings, one Serializable object. The default file lives in the data folder's
 * prefs/ folder; Save Settings and Open Settings write and read other files.
 */
public class AppPrefs implements Serializable {

	/**
	 * load can read a stored file only while this value matches. A mismatch fails the read, and
	 * load returns defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This field is package-visible so that BelvaBex.setPrefs can swap in settings opened from
	 * another file.
	 */
	static AppPrefs instance;

	/**
	 * On deserialization these initializers do not run. A field missing from an older stream comes
	 * back as null, false or 0 instead.
	 */
	private ArrayList<String> folders = new ArrayList<String>();
	private boolean recursive = true;
	private String extensions = "";
	private ArrayList<String> gfxMagicExtensions = new ArrayList<String>();
	private String exifToolPath;
	private ArrayList<String> catalogs = new ArrayList<String>();
	private String currentCatalog = "Default";
	private String deleteMode = "trash";
	private boolean useCache = true;
	private boolean showActions = true;
	private boolean exifToolBackupEnabled = true;
	private boolean sortByDate;
	private boolean scanEnabled;
	private boolean rolloverEnabled = true;
	private boolean tagsEnabled;
	private boolean cacheImages;
	private boolean nodeLimitEnabled = true;
	private int nodeLimit = 10000;
	private boolean dynamicLoad;
	private boolean nativeChooser;
	private boolean saveFilters;
	/**
	 * This stays null until filters are saved. setPrefs uses it as the active filters when
	 * saveFilters is on.
	 */
	private ArrayList<ArrayList<Filter>> savedFilters;
	private int slideShowDelay = 5;
	private int exportWidth = 1024;
	private int exportHeight = 1024;
	private boolean exportExif = true;
	private boolean exportSize;
	private boolean applyPainter;
	private String rootFolder;
	private String exportFolder;
	/**
	 * This is a comma list of tags, each with an optional ":pattern", which
	 * BelvaBex.applyTreeOptions parses.
	 */
	private String treeOptions = "Model,FileType";
	private ArrayList<String> requiredTags = new ArrayList<String>();
	private ArrayList<String> exifFields = new ArrayList<String>();
	/**
	 * reloadScripts casts this to String[] {engine, init script, options} and uses Rhino defaults
	 * when it is null.
	 */
	private Object scriptSettings;
	private String persistentName = "Default";
	private ArrayList persistentNames = new ArrayList();
	private ArrayList<String> recentFiles = new ArrayList<String>();
	private String updateUrl;
	private String updateInfo;

	/**
	 * The constructor runs only for fresh settings. A deserialized object keeps whatever lists it
	 * stored.
	 */
	public AppPrefs() {
		catalogs.add("Default");
		persistentNames.add("Default");
	}

	/**
	 * Synchronized so that concurrent first calls read the file only once.
	 */
	public static synchronized AppPrefs getInstance() {
		if (instance == null)
			instance = load(defaultFile());
		return instance;
	}

	static File defaultFile() {
		// dataDirectory ends with a separator, so this resolves to the prefs subfolder of the data
		// folder.
		return new File(BelvaBex.dataDirectory + "prefs", "prefs.ser");
	}

	/**
	 * Reads a settings file. A missing or unreadable file gives the default settings.
	 */
	public static AppPrefs load(File file) {
		if (file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				// A failed cast or an unknown class is caught below like an I/O error.
				return (AppPrefs) in.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// These defaults reach disk only when flush is called.
		return new AppPrefs();
	}

	/**
	 * Writes the current settings to the file, or to the default file when it is null.
	 */
	public static void flush(File file) {
		if (file == null)
			file = defaultFile();
		// The folders are created first so that saving into a new folder works. A failure surfaces
		// as the stream's IOException.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// getInstance may first load the default file if no instance is set yet.
			out.writeObject(getInstance());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public List<String> getFolders() { return folders; }
	public void clearFolders() { folders.clear(); }
	public void addFolder(String folder) { folders.add(folder); }
	public boolean isRecursive() { return recursive; }
	public void setRecursive(boolean b) { recursive = b; }
	public String getExtensions() { return extensions; }
	public void setExtensions(String s) { extensions = s; }
	public ArrayList<String> getGfxMagicExtensions() { return gfxMagicExtensions; }
	/**
	 * This setter copies the list, while the other list setters keep the caller's list.
	 */
	public void setGfxMagicExtensions(ArrayList<String> list) { gfxMagicExtensions = new ArrayList<String>(list); }
	public String getExifToolPath() { return exifToolPath; }
	public void setExifToolPath(String s) { exifToolPath = s; }

	public List<String> getCatalogs() { return catalogs; }
	public String getCurrentCatalog() { return currentCatalog; }
	/**
	 * This switches the current catalog without adding it to the list. addDatabase does that
	 * separately.
	 */
	public void setDatabase(String name) { currentCatalog = name; }
	public void addDatabase(String name) {
		// The contains check keeps the catalog list free of duplicates.
		if (!catalogs.contains(name))
			catalogs.add(name);
	}
	public void removeDatabase(String name) {
		// "Default" can never be removed. Removing the current catalog leaves currentCatalog
		// unchanged.
		if (!name.equals("Default"))
			catalogs.remove(name);
	}

	public String getDeleteMode() { return deleteMode; }
	public boolean isUseCache() { return useCache; }
	public void setUseCache(boolean b) { useCache = b; }
	public boolean isShowActions() { return showActions; }
	public void setShowActions(boolean b) { showActions = b; }
	public boolean isExifToolBackupEnabled() { return exifToolBackupEnabled; }
	public void setExifToolBackupEnabled(boolean b) { exifToolBackupEnabled = b; }
	public boolean isSortByDate() { return sortByDate; }
	public void setSortByDate(boolean b) { sortByDate = b; }
	public boolean isScanEnabled() { return scanEnabled; }
	public void setScanEnabled(boolean b) { scanEnabled = b; }
	public boolean isRolloverEnabled() { return rolloverEnabled; }
	public void setRolloverEnabled(boolean b) { rolloverEnabled = b; }
	public boolean isTagsEnabled() { return tagsEnabled; }
	public void setTagsEnabled(boolean b) { tagsEnabled = b; }
	public boolean isCacheImages() { return cacheImages; }
	public void setCacheImages(boolean b) { cacheImages = b; }
	public boolean isNodeLimitEnabled() { return nodeLimitEnabled; }
	public void setNodeLimitEnabled(boolean b) { nodeLimitEnabled = b; }
	public int getNodeLimit() { return nodeLimit; }
	public void setNodeLimit(int n) { nodeLimit = n; }
	public boolean isDynamicLoad() { return dynamicLoad; }
	public void setDynamicLoad(boolean b) { dynamicLoad = b; }
	public boolean isNativeChooser() { return nativeChooser; }
	public void setNativeChooser(boolean b) { nativeChooser = b; }
	public boolean isSaveFilters() { return saveFilters; }
	public void setSaveFilters(boolean b) { saveFilters = b; }
	public ArrayList<ArrayList<Filter>> getSavedFilters() { return savedFilters; }
	public void setSavedFilters(ArrayList<ArrayList<Filter>> filters) { savedFilters = filters; }

	public int getSlideShowDelay() { return slideShowDelay; }
	public void setSlideShowDelay(int n) { slideShowDelay = n; }
	public int getExportWidth() { return exportWidth; }
	public void setExportWidth(int n) { exportWidth = n; }
	public int getExportHeight() { return exportHeight; }
	public void setExportHeight(int n) { exportHeight = n; }
	public boolean isExportExif() { return exportExif; }
	public void setExportExif(boolean b) { exportExif = b; }
	public boolean isExportSize() { return exportSize; }
	public void setExportSize(boolean b) { exportSize = b; }
	public boolean isApplyPainter() { return applyPainter; }
	public void setApplyPainter(boolean b) { applyPainter = b; }

	public String getRootFolder() { return rootFolder; }
	public void setRootFolder(String s) { rootFolder = s; }
	public String getExportFolder() { return exportFolder; }
	public void setExportFolder(String s) { exportFolder = s; }

	public String getTreeOptions() { return treeOptions; }
	public void setTreeOptions(String s) { treeOptions = s; }
	public ArrayList<String> getRequiredTags() { return requiredTags; }
	public void setRequiredTags(ArrayList<String> tags) { requiredTags = tags; }
	public ArrayList<String> getExifFields() { return exifFields; }
	public Object getScriptSettings() { return scriptSettings; }
	public void setScriptSettings(Object settings) { scriptSettings = settings; }

	public String getPersistentName() { return persistentName; }
	public void setPersistentName(String s) { persistentName = s; }
	public ArrayList getPersistentNames() { return persistentNames; }
	public void setPersistentNames(ArrayList list) { persistentNames = list; }
	public ArrayList<String> getRecentFiles() { return recentFiles; }
	public void setRecentFiles(ArrayList<String> list) { recentFiles = list; }

	public String getUpdateUrl() { return updateUrl; }
	public void setUpdateUrl(String s) { updateUrl = s; }
	public void setUpdateInfo(String s) { updateInfo = s; }
}
