package belvabex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.skin.SubstanceGraphiteLookAndFeel;

/**
 * The program's start and its shared state: the main frame and its menus, the options in force,
 * the tree sources, the catalog connection and the script engine.
 */
public final class BelvaBex {

	public static final String DELETE_DESTROY = "destroy";
	/**
	 * Passed to toArray so the result is typed String[].
	 */
	public static final String[] emptyStringArray = new String[0];

	/** The data folder, ending with a separator. */
	public static String dataDirectory = System.getProperty("user.home") + File.separator + ".belvabex" + File.separator;
	/** The thumbnail cache buckets lie directly in the data folder. */
	public static String cacheDir = dataDirectory;

	public static JFrame mainFrame;
	public static JMenu settingsMenu;
	private static JMenuBar menuBar;
	private static JMenu helpMenu;
	private static final ArrayList<Component> scriptMenus = new ArrayList<Component>();
	private static final ArrayList<JMenuItem> treeItems = new ArrayList<JMenuItem>();
	public static Console console;
	public static Desktop desktop;

	public static ExecutionLock scriptEngine;
	/** Script commands by name: {Command, section}. */
	public static HashMap<String, Object[]> commands = new HashMap<String, Object[]>();
	public static HashMap<String, Object> scriptData = new HashMap<String, Object>();
	/** Script commands of the menu bar, and of the popup menus: {name, section}. */
	public static ArrayList<Object> primaryList = new ArrayList<Object>();
	public static ArrayList<Object> secondaryList = new ArrayList<Object>();
	private static final ArrayList<KeyStroke> shortcuts = new ArrayList<KeyStroke>();
	/** In-memory thumbnail images; cleared when the painters change. */
	public static MaxSizeHashMap<Object, Object> imageCache = new MaxSizeHashMap<Object, Object>(500);

	public static volatile boolean buildingTree;
	public static PausableThread currentTask;
	public static ArrayList<File> sourceDirs = new ArrayList<File>();
	public static boolean recursive = true;
	/** Extension filter: comma list, blank for every ExifTool extension, "*" for all files. */
	public static String extensions = "";
	public static ArrayList<String> gfxMagicExtensions = new ArrayList<String>();
	public static ArrayList<String> supportedExtensions = new ArrayList<String>();
	public static File exifToolFile;

	/** Known tags: ExifTool's tag names (value "tag") and groups (value "group"). */
	public static HashMap<String, Object> tagMap = new HashMap<String, Object>();
	public static ArrayList<String> allTags = new ArrayList<String>();
	public static ArrayList<String> groupTags = new ArrayList<String>();
	public static String treeTags = "";
	public static ArrayList<String> tagFormats = new ArrayList<String>();
	public static ArrayList<String> excludedTags = new ArrayList<String>();
	public static HashMap<String, ArrayList<CustomTagInfo>> customTags = new HashMap<String, ArrayList<CustomTagInfo>>();
	public static ArrayList<ArrayList<Filter>> activeFilters;
	public static ArrayList<ArrayList<Filter>> treeFilters = new ArrayList<ArrayList<Filter>>();

	public static int exportWidth = 1024, exportHeight = 1024;
	public static boolean exportExif = true;
	/** Export at the original size. */
	public static boolean exportSize;
	public static boolean applyPainter;
	public static int slideShowDelay = 5;

	private static GraphicsDevice screen;
	private static DisplayMode mode;
	private static Connection connection;
	private static int busy;
	private static CatalogScanner scanner;

	private BelvaBex() {
	}

	public static void main(String[] args) throws Exception {
		// JavaFX's browser needs GTK 3; Swing would load GTK 2 first and block it
		if (System.getProperty("jdk.gtk.version") == null)
			System.setProperty("jdk.gtk.version", "3");
		// The settings dialogs start in prefs; the catalogs' H2 files go in database.
		new File(dataDirectory, "prefs").mkdirs();
		new File(dataDirectory, "database").mkdirs();
		new File(dataDirectory, "temp").mkdirs();
		// The frame is built on the event thread, and main returns once it is shown.
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				applyLookAndFeel();
				createFrame();
			}
		});
	}

	/**
	 * Installs the Substance look and feel. On Java 17 the rounded window corners must be off and
	 * the skin has to be set by hand.
	 */
	public static void applyLookAndFeel() {
		// Set before the look and feel is created. Any failure below is only printed, and the
		// program goes on with whatever look and feel is installed by then.
		System.setProperty("substancelaf.windowRoundedCorners", "false");
		try {
			SubstanceGraphiteLookAndFeel laf = new SubstanceGraphiteLookAndFeel();
			UIManager.setLookAndFeel(laf);
			Field skin = SubstanceLookAndFeel.class.getDeclaredField("skin");
			skin.setAccessible(true);
			Field current = SubstanceLookAndFeel.class.getDeclaredField("currentSkin");
			current.setAccessible(true);
			current.set(null, skin.get(laf));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void createFrame() {
		console = new Console();
		desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		// The settings are applied before the frame, so the extensions, the ExifTool path and the
		// recent files are in force when the menus and tasks read them.
		AppPrefs prefs = AppPrefs.getInstance();
		setPrefs(prefs);
		mainFrame = new JFrame("BelvaBex");
		mainFrame.setIconImage(ImageLoader.loadIcon(BelvaBex.class, "logo.png", "").getImage());
		// Closing goes through exit() so that the settings are saved and the catalog closed.
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		mainFrame.setJMenuBar(createMenuBar());
		mainFrame.getContentPane().add(MainPane.getInstance(), BorderLayout.CENTER);
		mainFrame.setSize(1200, 800);
		mainFrame.setLocationRelativeTo(null);
		applyTreeOptions(prefs.getTreeOptions(), false);
		ExifPane.getInstance().setFields(prefs.getExifFields());
		// Scripts register their commands first; updatePrimary(false) then builds their menus, or
		// does nothing when there are none.
		reloadScripts();
		updatePrimary(false);
		mainFrame.setVisible(true);
		new ExifToolLoadTask(mainFrame).start();
		applyScanOption();
	}

	private static JMenuBar createMenuBar() {
		menuBar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.add(treeItem(new JMenuItem(new AbstractAction("Folders...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				ImageFolderBrowserPanel.showDialog();
			}
		})));
		file.add(treeItem(new JMenuItem(new AbstractAction("Import Folders into Catalog") {
			@Override
			public void actionPerformed(ActionEvent e) {
				DBAction.importAll(true, false);
			}
		})));
		file.add(treeItem(new JMenuItem(new AbstractAction("Build Tree from Catalog") {
			@Override
			public void actionPerformed(ActionEvent e) {
				buildTreeLater(null, true);
			}
		})));
		file.addSeparator();
		settingsMenu = new JMenu("Settings");
		settingsMenu.add(new AbstractAction("Open Settings...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				File f = chooseSettingsFile(false);
				if (f != null)
					new OpenSettingsTask(new JFrame[] { mainFrame }, f).start();
			}
		});
		settingsMenu.add(new AbstractAction("Save Settings...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				File f = chooseSettingsFile(true);
				if (f != null) {
					// Stores and saves the live tree options and filters, so the chosen file gets
					// them as well.
					prepareImport();
					AppPrefs.flush(f);
				}
			}
		});
		ArrayList<String> recent = AppPrefs.getInstance().getRecentFiles();
		// The separator only appears when there are recent files to follow it.
		if (!recent.isEmpty())
			settingsMenu.addSeparator();
		for (String path : recent)
			settingsMenu.add(new ImportRecentAction(path));
		file.add(settingsMenu);
		file.addSeparator();
		file.add(new AbstractAction("Exit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		menuBar.add(file);

		JMenu tree = new JMenu("Tree");
		tree.add(new SetTagAction());
		tree.add(new FilterAction());
		menuBar.add(tree);

		JMenu tools = new JMenu("Tools");
		tools.add(new ScreenAction());
		tools.add(new AbstractAction("Options...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOptions();
			}
		});
		tools.add(new AbstractAction("Script Settings...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JSPanel2.showDialog();
			}
		});
		JMenuItem consoleItem = tools.add(new AbstractAction("Console") {
			@Override
			public void actionPerformed(ActionEvent e) {
				console.setVisible(true);
			}
		});
		consoleItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		menuBar.add(tools);

		helpMenu = new JMenu("Help");
		helpMenu.add(new AbstractAction("Check for Updates") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new UpdateCheckTask(mainFrame).start();
			}
		});
		menuBar.add(helpMenu);
		return menuBar;
	}

	private static JMenuItem treeItem(JMenuItem item) {
		treeItems.add(item);
		return item;
	}

	private static File chooseSettingsFile(boolean save) {
		JFileChooser chooser = new JFileChooser(dataDirectory + "prefs");
		chooser.setDialogTitle(save ? "Save Settings" : "Open Settings");
		int answer = save ? chooser.showSaveDialog(mainFrame) : chooser.showOpenDialog(mainFrame);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	static void showOptions() {
		AppPrefs prefs = AppPrefs.getInstance();
		Configuration panel = new Configuration(exifToolFile, extensions, prefs.isUseCache(), slideShowDelay, prefs.isSaveFilters());
		if (JOptionPane.showConfirmDialog(mainFrame, panel, "Options", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			new ConfigSaveTask(new JFrame[] { mainFrame }, panel).start();
	}

	static void exit() {
		prepareImport();
		// The H2 connection is closed before the JVM ends.
		closeCatalog();
		System.exit(0);
	}

	/**
	 * Makes the settings current and applies them to the options in force.
	 */
	public static void setPrefs(AppPrefs prefs) {
		// Read before the instance is replaced. The connection is closed only when the catalog
		// name changes, so the next getConnection opens the new catalog.
		String oldCatalog = AppPrefs.instance != null ? AppPrefs.instance.getCurrentCatalog() : null;
		AppPrefs.instance = prefs;
		if (oldCatalog != null && !oldCatalog.equals(prefs.getCurrentCatalog()))
			closeCatalog();
		extensions = prefs.getExtensions();
		// A copy: later edits do not change the settings' list.
		gfxMagicExtensions = new ArrayList<String>(prefs.getGfxMagicExtensions());
		exifToolFile = toFile(prefs.getExifToolPath());
		slideShowDelay = prefs.getSlideShowDelay();
		exportWidth = prefs.getExportWidth();
		exportHeight = prefs.getExportHeight();
		exportExif = prefs.isExportExif();
		exportSize = prefs.isExportSize();
		applyPainter = prefs.isApplyPainter();
		recursive = prefs.isRecursive();
		sourceDirs = new ArrayList<File>();
		for (String folder : prefs.getFolders())
			sourceDirs.add(new File(folder));
		// Null, meaning no filters, unless filters are saved with the settings.
		activeFilters = prefs.isSaveFilters() ? prefs.getSavedFilters() : null;
	}

	/**
	 * Stores the live tree options and filters in the settings and writes them to the default file,
	 * before other settings replace them.
	 */
	public static void prepareImport() {
		AppPrefs prefs = AppPrefs.getInstance();
		prefs.setTreeOptions(treeTags);
		prefs.setSavedFilters(activeFilters);
		AppPrefs.flush(null);
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	/**
	 * The native file dialog can choose folders only on a Mac.
	 */
	public static boolean useNativeDialogs() {
		return isMac();
	}

	/**
	 * A full-screen window is hidden and shown again on Linux, so that it gets the focus.
	 */
	public static boolean needsRefresh() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}

	/**
	 * Chooses the ExifTool program; with save set the dialog asks for a new file name.
	 */
	public static File chooseFile(Component parent, boolean save) {
		// Native only on a Mac with the option on. An empty result from getFiles means the dialog
		// was cancelled.
		if (useNativeDialogs() && AppPrefs.getInstance().isNativeChooser()) {
			FileDialog dialog = new FileDialog(mainFrame, "ExifTool", save ? FileDialog.SAVE : FileDialog.LOAD);
			dialog.setVisible(true);
			File[] files = dialog.getFiles();
			return files.length == 0 ? null : files[0];
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("ExifTool");
		int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * The ExifTool command line: the program chosen in the Options, else exiftool on the PATH.
	 */
	public static String[] wrapCommand(String[] args) {
		// For example, {"-list"} becomes {"/opt/exiftool", "-list"}, or {"exiftool", "-list"} when
		// no program is set.
		String[] command = new String[args.length + 1];
		command[0] = exifToolFile != null ? exifToolFile.getAbsolutePath() : "exiftool";
		System.arraycopy(args, 0, command, 1, args.length);
		return command;
	}

	public static File toFile(String path) {
		return path == null ? null : new File(path);
	}

	public static void rememberImageFolder(File folder) {
		AppPrefs.getInstance().setRootFolder(folder.getAbsolutePath());
	}

	public static void rememberExportFolder(File folder) {
		AppPrefs.getInstance().setExportFolder(folder.getAbsolutePath());
	}

	/**
	 * Whether a file name passes the extension filter. A compressed "name.ext.xz" is judged by the
	 * extension of the file inside.
	 */
	public static boolean acceptsFile(String name) {
		// "photo.JPG.xz" is judged as "photo.JPG", extension "JPG". A name with no dot has the
		// extension "".
		String filter = extensions.trim();
		if (name.toLowerCase().endsWith(".xz"))
			name = name.substring(0, name.length() - 3);
		int dot = name.lastIndexOf('.');
		String ext = dot == -1 ? "" : name.substring(dot + 1).toUpperCase();
		// A blank filter uses supportedExtensions, which stays empty until loadExifToolTags has
		// run. Until then no file passes.
		if (filter.length() == 0)
			return supportedExtensions.contains(ext);
		for (String e : ImageLoader.split(filter, ',')) {
			e = e.trim();
			// Case is ignored and spaces are trimmed, so "jpg, PNG" matches both; "*" also matches
			// files with no extension.
			if (e.equals("*") || e.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	/**
	 * Fills the known tags from ExifTool's tag list, and the supported extensions.
	 */
	public static void loadExifToolTags() throws IOException {
		ArrayList<String> tags = new ArrayList<String>();
		for (String tag : words(ImageLoader.runExifTool("-list").response)) {
			// tagMap only grows; allTags is replaced by the new sorted list.
			tagMap.put(tag, "tag");
			tags.add(tag);
		}
		Collections.sort(tags);
		allTags = tags;
		supportedExtensions = words(ImageLoader.runExifTool("-listf").response);
	}

	public static void loadExifToolGroups() throws IOException {
		for (String group : words(ImageLoader.runExifTool("-listg1").response))
			tagMap.put(group, "group");
	}

	/**
	 * The words of ExifTool's list output, less its heading line.
	 */
	private static ArrayList<String> words(String[] lines) {
		ArrayList<String> words = new ArrayList<String>();
		// Starts at 1 to skip the heading line. The length test drops the empty word that split
		// gives for a blank line.
		for (int i = 1; i < lines.length; i++)
			for (String w : lines[i].trim().split("\\s+"))
				if (w.length() > 0)
					words.add(w);
		return words;
	}

	/**
	 * A tag that scripts defined with a custom value.
	 */
	public static boolean isKnownTag(String tag) {
		return customTags.containsKey(tag);
	}

	public static boolean isTagVisible(String tag) {
		return allTags.contains(tag) || customTags.containsKey(tag);
	}

	/**
	 * The required tags set with the picker's Set button, as a new list.
	 */
	public static ArrayList<String> getExplicitTags() {
		return new ArrayList<String>(AppPrefs.getInstance().getRequiredTags());
	}

	/**
	 * Sets the tree tags. Each comma-separated entry is a tag name, optionally followed by a colon
	 * and a date pattern, e.g. "DateTimeOriginal:yyyy" groups by year. With rebuild set the
	 * catalog tree is built again.
	 */
	public static void applyTreeOptions(String options, boolean rebuild) {
		// For example, "Model, DateTimeOriginal:yyyy" gives the tags [Model, DateTimeOriginal] and
		// the formats [null, "yyyy"]. The two lists stay index-aligned.
		if (options == null)
			options = "";
		ArrayList<String> tags = new ArrayList<String>();
		ArrayList<String> formats = new ArrayList<String>();
		for (String entry : ImageLoader.split(options, ',')) {
			entry = entry.trim();
			if (entry.length() == 0)
				continue;
			// Only the first colon splits, so patterns such as "HH:mm" stay whole.
			int colon = entry.indexOf(':');
			tags.add(colon == -1 ? entry : entry.substring(0, colon).trim());
			formats.add(colon == -1 ? null : entry.substring(colon + 1));
		}
		// The raw string is kept; prepareImport saves it.
		treeTags = options;
		groupTags = tags;
		tagFormats = formats;
		AppPrefs.getInstance().setTreeOptions(options);
		if (rebuild)
			buildTreeLater(null, true);
	}

	/**
	 * Formats an ExifTool date value ("2020:01:02 03:04:05") with a date pattern; any other value
	 * is returned as it is.
	 */
	public static String applyFormat(String format, String value) {
		try {
			// A new parser on each call, because SimpleDateFormat keeps state. parse reads only a
			// leading date, so "2020:01:02 03:04:05+01:00" still parses. A bad pattern throws
			// IllegalArgumentException and the value is kept.
			Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(value);
			return new SimpleDateFormat(format).format(date);
		} catch (ParseException | IllegalArgumentException e) {
			return value;
		}
	}

	/**
	 * One entry per name; unless all is set, only the names that have custom tag values.
	 */
	public static ArrayList<TagEntry> toTagEntries(ArrayList<String> names, boolean all) {
		ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
		for (String name : names)
			if (all || customTags.containsKey(name))
				entries.add(new TagEntry(name));
		return entries;
	}

	/**
	 * Filter groups over one file's tag values. Within a group all or any filter must match; each
	 * group after the first is combined with the result so far by AND when "Previous Filter Must
	 * Be True" is set, else by OR. A filter on several tags matches when any of them matches.
	 */
	public static Object evaluateFilters(ArrayList<ArrayList<Filter>> filters, ArrayList<String> names, ArrayList values) {
		// Null until the first non-empty group. No groups, or only empty ones, give TRUE.
		Boolean result = null;
		String[] nameArray = names.toArray(emptyStringArray);
		// Every value must be a String, or this toArray throws ArrayStoreException.
		String[] valueArray = (String[]) values.toArray(emptyStringArray);
		for (ArrayList<Filter> group : filters) {
			if (group.isEmpty())
				continue;
			// Only a group's first filter sets its matchAll and andWithPrevFilter.
			boolean matchAll = group.get(0).matchAll;
			// Starts as the neutral value: true for all, false for any. An all-group with no
			// failing filter stays true.
			boolean groupResult = matchAll;
			for (Filter filter : group) {
				boolean match = false;
				if (filter.fc == FilterCondition.JAVASCRIPT) {
					match = ExifPane.toBoolean(evaluateExpression(nameArray, valueArray, filter.value));
				} else {
					for (String tag : filter.getTags()) {
						int index = names.indexOf(tag.trim());
						// A tag absent from names is tested as null. A repeated name uses its
						// first value.
						String actual = index == -1 ? null : valueArray[index];
						if (filter.fc.test(actual, filter.value)) {
							match = true;
							break;
						}
					}
				}
				if (matchAll && !match) {
					groupResult = false;
					break;
				}
				if (!matchAll && match) {
					groupResult = true;
					break;
				}
			}
			// For example, a first group true and a second group false joined by OR give true;
			// joined by AND they give false.
			if (result == null)
				result = groupResult;
			else if (group.get(0).andWithPrevFilter)
				result = result && groupResult;
			else
				result = result || groupResult;
		}
		return result == null ? Boolean.TRUE : result;
	}

	/**
	 * Runs a script expression with the tag names bound to the values.
	 */
	public static Object evaluateExpression(String[] names, String[] values, String code) {
		if (scriptEngine == null)
			return "Script Error";
		// ExclusiveMode engines only run while holding ExecutionLock.lock.
		if (scriptEngine instanceof ExclusiveMode) {
			synchronized (ExecutionLock.lock) {
				return scriptEngine.runCachedScript(names, values, code);
			}
		}
		return scriptEngine.runCachedScript(names, values, code);
	}

	public static synchronized Connection getConnection() throws SQLException {
		// Reopened after closeCatalog or a closed connection. NON_KEYWORDS=VALUE lets the column
		// VALUE be used as a name, as the scan's query does. TRACE_LEVEL_FILE=0 writes no trace
		// file.
		if (connection == null || connection.isClosed())
			connection = DriverManager.getConnection("jdbc:h2:" + dataDirectory + "database" + File.separator
					+ AppPrefs.getInstance().getCurrentCatalog() + ";TRACE_LEVEL_FILE=0;NON_KEYWORDS=VALUE");
		return connection;
	}

	public static synchronized void closeCatalog() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Cleared so that the next getConnection opens the current catalog.
			connection = null;
		}
	}

	public static synchronized boolean isBusy() {
		return busy > 0;
	}

	/**
	 * Brackets a change of the catalog: the background scan waits meanwhile.
	 */
	public static void beginRefresh() {
		// Each beginRefresh must be paired with endRefresh. The same monitor guards getConnection
		// and the scan's query.
		synchronized (BelvaBex.class) {
			busy++;
		}
		// A local copy, since applyScanOption may replace or clear the field.
		CatalogScanner s = scanner;
		if (s != null && s.isAlive())
			s.pauseAndWait();
	}

	public static void endRefresh() {
		synchronized (BelvaBex.class) {
			busy--;
		}
		CatalogScanner s = scanner;
		if (s != null)
			s.unpause();
	}

	/**
	 * Brackets writes to image files, which the scan would otherwise read half written.
	 */
	public static void beginExifUpdate() {
		beginRefresh();
	}

	public static void endExifUpdate() {
		endRefresh();
	}

	/**
	 * Starts or stops the background scan of the catalog as the option says.
	 */
	public static void applyScanOption() {
		if (AppPrefs.getInstance().isScanEnabled()) {
			// A new scanner starts only when none is alive.
			if (scanner == null || !scanner.isAlive()) {
				scanner = new CatalogScanner();
				scanner.start();
			}
		} else if (scanner != null) {
			// Unpaused so that a paused scanner wakes and sees the stop request.
			scanner.requestStop();
			scanner.unpause();
			scanner = null;
		}
	}

	/**
	 * Stops a running tree build and waits for it. True when a build was running.
	 */
	public static Boolean stopTreeBuild() {
		PausableThread task = currentTask;
		if (task == null || !task.isAlive())
			return false;
		// Unpaused for the same reason; join blocks the caller until the build ends. On interrupt
		// the flag is restored and true is returned without waiting.
		task.requestStop();
		task.unpause();
		try {
			task.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	/** Builds the tree from the catalog. */
	public static void buildTreeLater(Runnable callback, boolean reset) {
		new ClearAndRunTask(new JFrame[] { mainFrame }, callback, reset).start();
	}

	/** Builds the tree from the source folders. */
	public static void buildTreeNow(Runnable callback, boolean reset) {
		new ClearAndRunAltTask(new JFrame[] { mainFrame }, callback, reset).start();
	}

	public static void startTreeBuild(Runnable callback) {
		ImageTree.resetTree(AppPrefs.getInstance().getCurrentCatalog());
		startTask(new TreeBuilder(callback));
	}

	public static void startTreeUpdate(Runnable callback) {
		startTask(new FolderTreeBuilder(callback));
	}

	private static void startTask(PausableThread task) {
		// Set before refreshUI so the tree commands are disabled. currentTask is set before start
		// so stopTreeBuild can find it.
		buildingTree = true;
		refreshUI();
		currentTask = task;
		task.start();
	}

	public static void setSourceDirs(ArrayList<File> dirs) {
		sourceDirs = new ArrayList<File>(dirs);
		buildTreeNow(null, false);
	}

	public static void treeBuildFinished() {
		buildingTree = false;
	}

	/**
	 * The tree commands are enabled only while no tree is being built.
	 */
	public static void refreshUI() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Reads buildingTree when this runs, not when refreshUI was called.
				for (JMenuItem item : treeItems)
					item.setEnabled(!buildingTree);
			}
		});
	}

	/**
	 * Empties the tree and the views.
	 */
	public static void clearTree() {
		ImageTree.resetTree("Empty");
		ThumbnailPanel.getInstance().clear(false);
		ImagePanel.getInstance().showImage(null, false, false, null);
	}

	public static GraphicsDevice getScreen() {
		return screen;
	}

	public static void setScreen(GraphicsDevice device) {
		screen = device;
	}

	public static DisplayMode getMode() {
		return mode;
	}

	public static void setMode(DisplayMode displayMode) {
		mode = displayMode;
	}

	/**
	 * Shows or hides the main window around a full-screen slide show.
	 */
	public static void setMainFrameVisible(boolean visible) {
		mainFrame.setVisible(visible);
	}

	/**
	 * Adds a script command. Sections "folder" and "image" go to the tree's and the thumbnails'
	 * popup menus; any other section is a menu of the menu bar.
	 */
	public static void registerCommand(String name, Command command, String section) {
		commands.put(name, new Object[] { command, section });
		// Folder and image commands go to the popup list, which is kept sorted. All other commands
		// rebuild the menu bar.
		if (section.equals("folder") || section.equals("image")) {
			secondaryList.add(new Object[] { name, section });
			updateSecondary(true);
		} else {
			primaryList.add(new Object[] { name, section });
			rebuildMenus();
		}
	}

	/**
	 * Adds a script command to the Help menu.
	 */
	public static void registerUserCommand(String name, UserCommand command) {
		commands.put(name, new Object[] { command, "help" });
		primaryList.add(new Object[] { name, "help" });
		rebuildMenus();
	}

	private static void rebuildMenus() {
		// The menu bar is changed only on the event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				updatePrimary(true);
			}
		});
	}

	/**
	 * Remembers a script's shortcut, so that a script reload can remove it.
	 */
	public static void registerShortcut(KeyStroke keyStroke, String prefix) {
		shortcuts.add(keyStroke);
	}

	/**
	 * Takes the script commands' menus and items off the menu bar.
	 */
	public static void removeScriptMenus() {
		for (Component c : scriptMenus) {
			// Help items sit in helpMenu, the other items in menus on the bar; removing a
			// component that is not a child does nothing.
			menuBar.remove(c);
			helpMenu.remove(c);
		}
		scriptMenus.clear();
	}

	/**
	 * Rebuilds the menu bar's script menus from primaryList.
	 */
	public static void updatePrimary(boolean hadEntries) {
		// Without earlier entries and with none now there is nothing to remove. With hadEntries
		// set, an empty list still clears the old script menus.
		if (menuBar == null || (!hadEntries && primaryList.isEmpty()))
			return;
		removeScriptMenus();
		Map<String, JMenu> menus = new HashMap<String, JMenu>();
		for (Object o : primaryList) {
			final String name = (String) ((Object[]) o)[0];
			final String section = (String) ((Object[]) o)[1];
			JMenuItem item = new JMenuItem(new AbstractAction(name) {
				@Override
				public void actionPerformed(ActionEvent e) {
					runCommand(name, section);
				}
			});
			if (section.equals("help")) {
				helpMenu.add(item);
			} else {
				JMenu menu = menus.get(section);
				if (menu == null) {
					menus.put(section, menu = new JMenu(section));
					// Inserted before Help, so Help stays last. Each section gets one menu per
					// rebuild, in first-seen order.
					menuBar.add(menu, menuBar.getComponentIndex(helpMenu));
					scriptMenus.add(menu);
				}
				menu.add(item);
			}
			scriptMenus.add(item);
		}
		menuBar.revalidate();
		menuBar.repaint();
	}

	/**
	 * Keeps the popup commands sorted by name, the order in which the popup menus list them.
	 */
	public static void updateSecondary(boolean hadEntries) {
		if (!hadEntries && secondaryList.isEmpty())
			return;
		// Collections.sort is stable, so equal names keep their registration order.
		Collections.sort(secondaryList, (a, b) -> ((String) ((Object[]) a)[0]).compareTo((String) ((Object[]) b)[0]));
	}

	private static void runCommand(final String name, final String section) {
		new BackgroundRunner(new JFrame[] { mainFrame }, new Runnable() {
			@Override
			public void run() {
				((Command) commands.get(name)[0]).execute(new SelectedItem[0], name, section);
			}
		}, null).start();
	}

	/**
	 * Starts the engine chosen in the script settings ({engine, init script, options}) and runs
	 * the init script. The scripts' shortcuts and full-screen shortcuts are dropped first.
	 */
	public static void reloadScripts() {
		// Without script settings the Rhino engine starts with no init script and no options.
		String[] settings = (String[]) AppPrefs.getInstance().getScriptSettings();
		if (settings == null)
			settings = new String[] { "rhino", "", "" };
		commands.clear();
		scriptData.clear();
		JComponent pane = MainPane.getInstance();
		for (KeyStroke ks : shortcuts) {
			pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(ks);
			// The action key is "PG_" plus the keystroke.
			pane.getActionMap().remove("PG_" + ks);
		}
		shortcuts.clear();
		JSInterface.fullScreenShortcuts.clear();
		ArrayList<String> options = new ArrayList<String>();
		// Options are trimmed; blank entries are dropped.
		for (String option : ImageLoader.split(settings[2], ','))
			if (option.trim().length() > 0)
				options.add(option.trim());
		// The old engine is cleared before the new one replaces it.
		if (scriptEngine != null)
			scriptEngine.clear();
		try {
			scriptEngine = "graal".equals(settings[0]) ? new GraalScriptEngine() : new RhinoEngine();
		} catch (ClassNotFoundException | LinkageError e) {
			e.printStackTrace();
			scriptEngine = new RhinoEngine();
		}
		scriptEngine.initialize(settings[1], options);
	}

	/**
	 * Menu entry of a recently opened settings file.
	 */
	public static class ImportRecentAction extends AbstractAction {

		public final String path;

		public ImportRecentAction(String path) {
			super(path);
			this.path = path;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			new ImportRecentTask(this, new JFrame[] { mainFrame }, this).start();
		}
	}

	/**
	 * Window that shows what the program and its scripts print.
	 */
	public static final class Console extends JFrame {

		private final JTextArea text = new JTextArea();

		Console() {
			super("Console");
			text.setEditable(false);
			text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			getContentPane().add(new JScrollPane(text));
			setSize(700, 400);
			// The console is created first in createFrame, so output from then on is captured.
			System.setOut(tee(System.out));
			System.setErr(tee(System.err));
		}

		private PrintStream tee(final PrintStream original) {
			return new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
					// Single bytes take the same path, so they reach both the original stream and
					// the window.
					write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					// The original stream gets the bytes first; the window is appended to later,
					// on the event thread.
					original.write(b, off, len);
					final String s = new String(b, off, len);
					SwingUtilities.invokeLater(() -> text.append(s));
				}
			}, true);
		}

		public void clear() {
			// Posted like the appends, so it runs after text already queued.
			SwingUtilities.invokeLater(() -> text.setText(""));
		}
	}

	/**
	 * Refreshes the catalog while "Continuously Scan Folders for Catalog Updates" is on: files
	 * that changed on disk, new files in the source folders and deleted files.
	 */
	static final class CatalogScanner extends PausableThread {

		CatalogScanner() {
			super.setName("CatalogScanner");
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				while (!isStopRequested()) {
					waitWhilePaused();
					try {
						scan();
					} catch (SQLException e) {
						// no catalog yet: nothing to keep up to date
					}
					// Ten one-second sleeps instead of one long one, so a stop or pause takes
					// effect within about a second.
					for (int i = 0; i < 10 && !isStopRequested(); i++) {
						waitWhilePaused();
						Thread.sleep(1000);
					}
				}
			} catch (InterruptedException e) {
				// ends the scan
			} finally {
				complete = true;
			}
		}

		private void scan() throws SQLException {
			HashMap<String, String> known = new HashMap<String, String>();
			// Same monitor as getConnection and closeCatalog, so the connection cannot be closed
			// during the query.
			synchronized (BelvaBex.class) {
				PreparedStatement st = getConnection().prepareStatement(
						"SELECT DIRECTORY, FILENAME, VALUE FROM FILE, DATA, TAG WHERE FILE.FILE_ID = DATA.FILE_ID"
								+ " AND DATA.TAG_ID = TAG.TAG_ID AND TAG_NAME = ?");
				st.setString(1, "FileModifyDate");
				ResultSet rs = st.executeQuery();
				while (rs.next())
					known.put(new File(rs.getString(1), rs.getString(2)).getPath(), rs.getString(3));
				st.close();
			}
			ArrayList<File> changed = new ArrayList<File>();
			SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			for (Map.Entry<String, String> e : known.entrySet()) {
				File f = new File(e.getKey());
				// ExifTool dates look like "2020:01:02 03:04:05+01:00". Only the leading 19
				// characters are compared, with the file time in local time. A missing file also
				// counts as changed.
				if (!f.exists() || !e.getValue().startsWith(format.format(new Date(f.lastModified()))))
					changed.add(f);
			}
			ArrayList<File> folders = new ArrayList<File>();
			for (String folder : AppPrefs.getInstance().getFolders())
				folders.add(new File(folder));
			// Breadth first, in sorted name order. A folder that cannot be listed is skipped.
			while (!folders.isEmpty() && !isStopRequested()) {
				File[] files = folders.remove(0).listFiles();
				if (files == null)
					continue;
				Arrays.sort(files);
				for (File f : files) {
					if (f.isDirectory()) {
						// The recursive option is read for each folder, so a change applies within
						// the running scan.
						if (AppPrefs.getInstance().isRecursive())
							folders.add(f);
					} else if (acceptsFile(f.getName()) && !known.containsKey(f.getPath())) {
						changed.add(f);
					}
				}
			}
			for (File f : changed) {
				if (isStopRequested())
					return;
				waitWhilePaused();
				// A failure on one file is printed, and the scan goes on with the next.
				try {
					DBAction.refresh(null, f, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The status line reports only when something changed.
			if (!changed.isEmpty())
				StatusBar.getInstance().show("Catalog updated: " + changed.size() + " files", 5000, false);
		}
	}
}
