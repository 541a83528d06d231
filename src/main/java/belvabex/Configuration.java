/*
 * Builds a settings panel and exposes its edited values. The constructor first creates every
 * control, then lays them out with GridBagLayout: the ExifTool group in row 0, Export in row 1,
 * Storage in row 2, and a tabbed pane with Miscellaneous and Advanced tabs in row 4. After layout
 * it loads stored values and attaches listeners; each listener is constructed with this panel. The
 * static helpers take the panel as an argument and act on its fields: they show confirm dialogs,
 * start background tasks, or enable and disable dependent fields. deleteRecursively walks a folder
 * tree for a cancellable background task.
 */
package belvabex;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.pushingpixels.substance.api.SubstanceConstants;

import swingtask.UserCancelException;

/**
 * Settings panel. The constructor fills every control from the given arguments, BelvaBex statics
 * and AppPrefs. Callers read the edited values back through the getters; only the show-actions box
 * is applied at once, by ShowActionsListener.
 */
public class Configuration extends JPanel {

	protected JPanel exiftoolPanel;
	protected JLabel jLabel1;
	protected JTextField pathField;
	protected JButton browseButton;
	protected JLabel jLabel2;
	/**
	 * Public, unlike the other controls, so code outside the package can read or set the
	 * comma-delimited extension text directly.
	 */
	public JTextField extField;
	protected JButton extButton;
	protected JTabbedPane jTabbedPane1;
	protected JPanel miscPanel;
	protected JCheckBox thumbnailCheckbox;
	protected JButton cacheButton;
	protected JTextField slideshowField;
	protected JCheckBox saveFilterCB;
	protected JCheckBox showActionsCB;
	protected JPanel exportPanel;
	protected JLabel jLabel4;
	protected JTextField widthField;
	protected JLabel jLabel5;
	protected JTextField heightField;
	protected JCheckBox exportExifCB;
	protected JCheckBox applyPainterCB;
	protected JCheckBox sortCB;
	protected JLabel jLabel3;
	protected JCheckBox rolloverCB;
	protected JButton clearDBButton;
	protected JLabel jLabel6;
	protected JLabel jLabel7;
	protected JTextField gfxMagicField;
	/**
	 * Editable, so getSelectedItem can return a name the user typed as well as one loaded from the
	 * stored catalog list.
	 */
	protected JComboBox dbComboBox;
	protected JCheckBox exportSizeCB;
	protected JPanel advancedPanel;
	protected JCheckBox scanCB;
	protected JPanel storagePanel;
	protected JCheckBox turnOffBackupCB;
	protected JCheckBox cacheImgCB;
	protected JCheckBox nativeChooserCB;
	protected JCheckBox tagsCB;
	protected JCheckBox nodeLimitCB;
	protected JTextField nodeLimitField;
	protected JLabel jLabel8;
	protected JCheckBox dynaCB;
	/**
	 * Null until the constructor receives a non-null path or browseExifTool accepts a file;
	 * pathField mirrors it and is changed in the same places.
	 */
	File exifPath;
	
	/**
	 * Arguments fill only the ExifTool path, extensions, thumbnail cache, slide duration and
	 * restore-filters controls. Export settings come from BelvaBex statics and every other control
	 * comes from AppPrefs.
	 */
	public Configuration(File exifPath, String extensions, boolean cache, int slideDur, boolean saveFilters) {
		storagePanel = new JPanel();
		thumbnailCheckbox = new JCheckBox();
		cacheButton = new JButton();
		clearDBButton = new JButton();
		dbComboBox = new JComboBox();
		jLabel6 = new JLabel();
		exportPanel = new JPanel();
		jLabel4 = new JLabel();
		widthField = new JTextField();
		jLabel5 = new JLabel();
		heightField = new JTextField();
		exportExifCB = new JCheckBox();
		exportSizeCB = new JCheckBox();
		applyPainterCB = new JCheckBox();
		exiftoolPanel = new JPanel();
		jLabel1 = new JLabel();
		pathField = new JTextField();
		browseButton = new JButton();
		jLabel2 = new JLabel();
		extField = new JTextField();
		extButton = new JButton();
		jTabbedPane1 = new JTabbedPane();
		miscPanel = new JPanel();
		jLabel3 = new JLabel();
		slideshowField = new JTextField();
		saveFilterCB = new JCheckBox();
		showActionsCB = new JCheckBox();
		turnOffBackupCB = new JCheckBox();
		nativeChooserCB = new JCheckBox();
		sortCB = new JCheckBox();
		rolloverCB = new JCheckBox();
		jLabel7 = new JLabel();
		gfxMagicField = new JTextField();
		advancedPanel = new JPanel();
		scanCB = new JCheckBox();
		tagsCB = new JCheckBox();
		cacheImgCB = new JCheckBox();
		nodeLimitCB = new JCheckBox();
		nodeLimitField = new JTextField();
		jLabel8 = new JLabel();
		dynaCB = new JCheckBox();
		// Rows in this outer grid are 0, 1, 2 and 4; row 3 holds nothing and takes no height, so
		// the tabbed pane sits directly under the Storage group.
		setLayout(new GridBagLayout());
		storagePanel.setBorder(BorderFactory.createTitledBorder("Storage"));
		storagePanel.setLayout(new GridBagLayout());
		thumbnailCheckbox.setText("Enable Thumbnail Cache");
		thumbnailCheckbox.setToolTipText("Use an image cache for improved performance");
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 0;
		gridBagConstraints13.gridy = 0;
		gridBagConstraints13.anchor = GridBagConstraints.WEST;
		gridBagConstraints13.insets = new Insets(5, 5, 0, 0);
		storagePanel.add(thumbnailCheckbox, gridBagConstraints13);
		cacheButton.setText("Clear Thumbnail Cache");
		cacheButton.setToolTipText("Delete the thumbnail image cache");
		cacheButton.addActionListener(new ClearThumbnailCacheListener(this));
		GridBagConstraints gridBagConstraints162 = new GridBagConstraints();
		gridBagConstraints162.gridx = 1;
		gridBagConstraints162.gridy = 0;
		gridBagConstraints162.anchor = GridBagConstraints.WEST;
		gridBagConstraints162.insets = new Insets(5, 5, 0, 0);
		storagePanel.add(cacheButton, gridBagConstraints162);
		clearDBButton.setText("Clear Selected Catalog");
		clearDBButton.setToolTipText("<html>Clear catalog and remove from list.<br>\"Default\" can be cleared but not removed.");
		// The tooltip promises "Default" is cleared but kept in the list; that rule is not
		// enforced in this class.
		clearDBButton.addActionListener(new ClearCatalogListener(this));
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 2;
		gridBagConstraints4.gridy = 1;
		gridBagConstraints4.anchor = GridBagConstraints.WEST;
		gridBagConstraints4.weightx = 1.0D;
		gridBagConstraints4.insets = new Insets(5, 5, 10, 0);
		storagePanel.add(clearDBButton, gridBagConstraints4);
		dbComboBox.setEditable(true);
		dbComboBox.setToolTipText("Select a catalog from the list or enter a new catalog name.");
		GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
		gridBagConstraints31.gridx = 1;
		gridBagConstraints31.gridy = 1;
		gridBagConstraints31.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints31.anchor = GridBagConstraints.WEST;
		gridBagConstraints31.insets = new Insets(5, 5, 10, 0);
		storagePanel.add(dbComboBox, gridBagConstraints31);
		jLabel6.setText("Current Catalog:");
		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.gridy = 1;
		gridBagConstraints21.anchor = GridBagConstraints.EAST;
		gridBagConstraints21.insets = new Insets(5, 5, 10, 0);
		storagePanel.add(jLabel6, gridBagConstraints21);
		// Spans four columns with fill BOTH so the Storage border stretches to the full panel
		// width, like the Export group in row 1.
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 2;
		gridBagConstraints5.gridwidth = 4;
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		add(storagePanel, gridBagConstraints5);
		exportPanel.setBorder(BorderFactory.createTitledBorder("Export"));
		exportPanel.setLayout(new GridBagLayout());
		jLabel4.setText("Width:");
		GridBagConstraints gridBagConstraints6222 = new GridBagConstraints();
		gridBagConstraints6222.gridx = 0;
		gridBagConstraints6222.gridy = 0;
		gridBagConstraints6222.fill = GridBagConstraints.BOTH;
		gridBagConstraints6222.anchor = GridBagConstraints.WEST;
		gridBagConstraints6222.insets = new Insets(5, 5, 10, 5);
		exportPanel.add(jLabel4, gridBagConstraints6222);
		// Five columns sets only the preferred width; longer input is still accepted.
		widthField.setColumns(5);
		widthField.setToolTipText("Export width in pixels.");
		GridBagConstraints gridBagConstraints7111 = new GridBagConstraints();
		gridBagConstraints7111.gridx = 1;
		gridBagConstraints7111.gridy = 0;
		gridBagConstraints7111.insets = new Insets(5, 0, 10, 0);
		exportPanel.add(widthField, gridBagConstraints7111);
		jLabel5.setText("Height:");
		GridBagConstraints gridBagConstraints62 = new GridBagConstraints();
		gridBagConstraints62.gridx = 2;
		gridBagConstraints62.gridy = 0;
		gridBagConstraints62.anchor = GridBagConstraints.WEST;
		gridBagConstraints62.insets = new Insets(5, 5, 10, 5);
		exportPanel.add(jLabel5, gridBagConstraints62);
		heightField.setColumns(5);
		heightField.setToolTipText("Export height in pixels.");
		GridBagConstraints gridBagConstraints72 = new GridBagConstraints();
		gridBagConstraints72.gridx = 3;
		gridBagConstraints72.gridy = 0;
		gridBagConstraints72.anchor = GridBagConstraints.WEST;
		gridBagConstraints72.insets = new Insets(5, 0, 10, 0);
		exportPanel.add(heightField, gridBagConstraints72);
		exportExifCB.setText("Include EXIF Data");
		exportExifCB.setToolTipText("Keep EXIF information in exported image.");
		GridBagConstraints gridBagConstraints1222 = new GridBagConstraints();
		gridBagConstraints1222.gridx = 5;
		gridBagConstraints1222.gridy = 0;
		gridBagConstraints1222.anchor = GridBagConstraints.WEST;
		gridBagConstraints1222.insets = new Insets(5, 5, 10, 0);
		exportPanel.add(exportExifCB, gridBagConstraints1222);
		exportSizeCB.setText("Original Size");
		exportSizeCB.setToolTipText("Export original size.");
		// Registered before the stored value is loaded, so loading true disables width and height
		// through this listener. Loading false fires no event, and both fields start enabled,
		// which already matches an unchecked box.
		exportSizeCB.addChangeListener(new ExportSizeChangeListener(this));
		GridBagConstraints gridBagConstraints82 = new GridBagConstraints();
		gridBagConstraints82.gridx = 4;
		gridBagConstraints82.gridy = 0;
		gridBagConstraints82.insets = new Insets(5, 5, 10, 0);
		exportPanel.add(exportSizeCB, gridBagConstraints82);
		applyPainterCB.setText("Apply Painter");
		applyPainterCB.setToolTipText("Export image with painter applied.");
		GridBagConstraints gridBagConstraints61 = new GridBagConstraints();
		gridBagConstraints61.gridx = 6;
		gridBagConstraints61.gridy = 0;
		gridBagConstraints61.insets = new Insets(5, 5, 10, 0);
		exportPanel.add(applyPainterCB, gridBagConstraints61);
		GridBagConstraints gridBagConstraints122 = new GridBagConstraints();
		gridBagConstraints122.gridx = 0;
		gridBagConstraints122.gridy = 1;
		gridBagConstraints122.gridwidth = 4;
		gridBagConstraints122.fill = GridBagConstraints.BOTH;
		add(exportPanel, gridBagConstraints122);
		exiftoolPanel.setBorder(BorderFactory.createTitledBorder("ExifTool"));
		exiftoolPanel.setLayout(new GridBagLayout());
		jLabel1.setText("ExifTool Path:");
		GridBagConstraints gridBagConstraints72222 = new GridBagConstraints();
		gridBagConstraints72222.gridx = 0;
		gridBagConstraints72222.gridy = 0;
		gridBagConstraints72222.anchor = GridBagConstraints.EAST;
		gridBagConstraints72222.insets = new Insets(5, 5, 0, 0);
		exiftoolPanel.add(jLabel1, gridBagConstraints72222);
		// Read-only; the path can change only through the Browse button, which keeps exifPath and
		// this text in step.
		pathField.setEditable(false);
		pathField.setColumns(40);
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.gridy = 0;
		gridBagConstraints12.gridwidth = 2;
		gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints12.weightx = 1.0D;
		gridBagConstraints12.insets = new Insets(5, 5, 0, 5);
		exiftoolPanel.add(pathField, gridBagConstraints12);
		browseButton.setText("Browse");
		browseButton.setToolTipText("Select path to desired version of ExifTool.");
		browseButton.addActionListener(new BrowseExifToolListener(this));
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 3;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(5, 0, 0, 5);
		exiftoolPanel.add(browseButton, gridBagConstraints2);
		jLabel2.setText("File Extension(s):");
		GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
		gridBagConstraints22.gridx = 0;
		gridBagConstraints22.gridy = 1;
		gridBagConstraints22.anchor = GridBagConstraints.EAST;
		gridBagConstraints22.insets = new Insets(5, 5, 10, 0);
		exiftoolPanel.add(jLabel2, gridBagConstraints22);
		extField.setColumns(25);
		extField.setToolTipText("Comma-delimited file extensions (blank for all supported extensions, * for all files)");
		GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
		gridBagConstraints32.gridx = 1;
		gridBagConstraints32.gridy = 1;
		gridBagConstraints32.gridwidth = 2;
		gridBagConstraints32.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints32.insets = new Insets(5, 5, 10, 5);
		exiftoolPanel.add(extField, gridBagConstraints32);
		extButton.setText("Choose");
		extButton.setToolTipText("Select from a list of recognized ExifTool file extensions");
		extButton.addActionListener(new ExtensionsChooserListener(this));
		GridBagConstraints gridBagConstraints42 = new GridBagConstraints();
		gridBagConstraints42.gridx = 3;
		gridBagConstraints42.gridy = 1;
		gridBagConstraints42.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints42.insets = new Insets(5, 0, 10, 5);
		exiftoolPanel.add(extButton, gridBagConstraints42);
		GridBagConstraints gridBagConstraints52 = new GridBagConstraints();
		gridBagConstraints52.gridx = 0;
		gridBagConstraints52.gridy = 0;
		gridBagConstraints52.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints52.weightx = 1.0D;
		// The only component in the outer grid with weightx, so it takes the extra width and the
		// full-width rows below follow that column.
		add(exiftoolPanel, gridBagConstraints52);
		jTabbedPane1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// The client property is read by the Substance look and feel to draw a single full border
		// around tab content. Other look and feels ignore the key.
		jTabbedPane1.putClientProperty("substancelaf.tabbedPaneContentBorderKind", SubstanceConstants.TabContentPaneBorderKind.SINGLE_FULL);
		miscPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		miscPanel.setLayout(new GridBagLayout());
		jLabel3.setText("Slideshow Slide Duration:");
		GridBagConstraints gridBagConstraints72222211 = new GridBagConstraints();
		gridBagConstraints72222211.gridx = 0;
		gridBagConstraints72222211.gridy = 0;
		gridBagConstraints72222211.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints72222211.anchor = GridBagConstraints.EAST;
		gridBagConstraints72222211.insets = new Insets(5, 5, 0, 5);
		miscPanel.add(jLabel3, gridBagConstraints72222211);
		slideshowField.setColumns(5);
		slideshowField.setToolTipText("Number of seconds to display each image.");
		GridBagConstraints gridBagConstraints7222 = new GridBagConstraints();
		gridBagConstraints7222.gridx = 1;
		gridBagConstraints7222.gridy = 0;
		gridBagConstraints7222.anchor = GridBagConstraints.WEST;
		gridBagConstraints7222.insets = new Insets(5, 0, 0, 0);
		miscPanel.add(slideshowField, gridBagConstraints7222);
		saveFilterCB.setText("Restore Filters at Startup");
		saveFilterCB.setToolTipText("Persist filters.");
		GridBagConstraints gridBagConstraints121 = new GridBagConstraints();
		gridBagConstraints121.gridx = 1;
		gridBagConstraints121.gridy = 1;
		gridBagConstraints121.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints121.anchor = GridBagConstraints.WEST;
		gridBagConstraints121.insets = new Insets(5, 0, 5, 0);
		miscPanel.add(saveFilterCB, gridBagConstraints121);
		showActionsCB.setText("Allow Actions that Change EXIF Data");
		showActionsCB.setToolTipText("Show or hide menu items that allow EXIF changes.");
		// Changes the command string carried by this box's ActionEvents; the label and tooltip
		// stay as set above.
		showActionsCB.setActionCommand("Show or hide actions that call ExifTool write operations");
		GridBagConstraints gridBagConstraints82212 = new GridBagConstraints();
		gridBagConstraints82212.gridx = 1;
		gridBagConstraints82212.gridy = 3;
		gridBagConstraints82212.gridwidth = 2;
		gridBagConstraints82212.anchor = GridBagConstraints.WEST;
		gridBagConstraints82212.insets = new Insets(5, 0, 5, 0);
		miscPanel.add(showActionsCB, gridBagConstraints82212);
		turnOffBackupCB.setText("Turn Off ExifTool Backup when Editing EXIF Data");
		turnOffBackupCB.setToolTipText("<html>ExifTool write operations create a 'backup' file named FILENAME_original.<br>Checking this option turns off the ExifTool backup.");
		GridBagConstraints gridBagConstraints82222 = new GridBagConstraints();
		gridBagConstraints82222.gridx = 1;
		gridBagConstraints82222.gridy = 4;
		gridBagConstraints82222.gridwidth = 2;
		gridBagConstraints82222.anchor = GridBagConstraints.WEST;
		gridBagConstraints82222.insets = new Insets(5, 0, 5, 0);
		miscPanel.add(turnOffBackupCB, gridBagConstraints82222);
		nativeChooserCB.setText("Use Native File Chooser");
		nativeChooserCB.setToolTipText("Show native file chooser on Mac.");
		GridBagConstraints gridBagConstraints822522 = new GridBagConstraints();
		gridBagConstraints822522.gridx = 1;
		gridBagConstraints822522.gridy = 5;
		gridBagConstraints822522.anchor = GridBagConstraints.WEST;
		gridBagConstraints822522.insets = new Insets(5, 0, 5, 0);
		miscPanel.add(nativeChooserCB, gridBagConstraints822522);
		sortCB.setText("Sort File System Tree by DateTimeOriginal (Slower)");
		sortCB.setToolTipText("Allow ExifTool to sort the real time tree.");
		GridBagConstraints gridBagConstraints922 = new GridBagConstraints();
		gridBagConstraints922.gridx = 1;
		gridBagConstraints922.gridy = 6;
		gridBagConstraints922.anchor = GridBagConstraints.WEST;
		gridBagConstraints922.insets = new Insets(5, 0, 5, 0);
		miscPanel.add(sortCB, gridBagConstraints922);
		rolloverCB.setText("Show Mouse Rollover Preview");
		rolloverCB.setToolTipText("Hovering over a thumbnail opens a preview image.");
		GridBagConstraints gridBagConstraints11222 = new GridBagConstraints();
		gridBagConstraints11222.gridx = 1;
		gridBagConstraints11222.gridy = 8;
		gridBagConstraints11222.fill = GridBagConstraints.BOTH;
		gridBagConstraints11222.insets = new Insets(5, 0, 5, 0);
		miscPanel.add(rolloverCB, gridBagConstraints11222);
		// Screen readers announce this accessible name rather than the visible "Rollover" label
		// text.
		rolloverCB.getAccessibleContext().setAccessibleName("Show Mouse Hover Preview");
		jLabel7.setText("GraphicsMagick File Type(s):");
		GridBagConstraints gridBagConstraints2111 = new GridBagConstraints();
		gridBagConstraints2111.gridx = 0;
		gridBagConstraints2111.gridy = 9;
		gridBagConstraints2111.anchor = GridBagConstraints.EAST;
		gridBagConstraints2111.insets = new Insets(5, 5, 10, 5);
		miscPanel.add(jLabel7, gridBagConstraints2111);
		gfxMagicField.setToolTipText("<html>\nComma-delimited list of ExifTool FileTypes.<br/>Types listed will be decoded with GraphicsMagick (if installed).");
		GridBagConstraints gridBagConstraints3221 = new GridBagConstraints();
		gridBagConstraints3221.gridx = 1;
		gridBagConstraints3221.gridy = 9;
		gridBagConstraints3221.gridwidth = 2;
		gridBagConstraints3221.fill = GridBagConstraints.BOTH;
		gridBagConstraints3221.anchor = GridBagConstraints.WEST;
		gridBagConstraints3221.weightx = 1.0D;
		gridBagConstraints3221.insets = new Insets(5, 0, 10, 0);
		miscPanel.add(gfxMagicField, gridBagConstraints3221);
		// Miscellaneous is added first, so it is the tab shown when the panel opens.
		jTabbedPane1.addTab("Miscellaneous", miscPanel);
		advancedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		advancedPanel.setLayout(new GridBagLayout());
		scanCB.setText("Continuously Scan Folders for Catalog Updates");
		scanCB.setToolTipText("<html>Uses current configuration (filters are ignored) to scan for updated/deleted images.<br>The current catalog is updated to reflect any changes.");
		GridBagConstraints gridBagConstraints1022 = new GridBagConstraints();
		gridBagConstraints1022.gridx = 0;
		gridBagConstraints1022.gridy = 0;
		gridBagConstraints1022.gridwidth = 3;
		gridBagConstraints1022.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1022.weightx = 1.0D;
		gridBagConstraints1022.insets = new Insets(5, 0, 5, 0);
		advancedPanel.add(scanCB, gridBagConstraints1022);
		tagsCB.setText("Show Catalog Tags in Metadata Pane");
		tagsCB.setToolTipText("Add a \"Catalog\" section to the Metadata tab to display tags saved in the current catalog.");
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 1;
		gridBagConstraints11.gridwidth = 3;
		gridBagConstraints11.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints11.insets = new Insets(5, 0, 5, 0);
		advancedPanel.add(tagsCB, gridBagConstraints11);
		cacheImgCB.setText("Temporarily Cache Images When Traversing Tree");
		cacheImgCB.setToolTipText("Improves performance by caching previous/next images in memory.");
		GridBagConstraints gridBagConstraints21121 = new GridBagConstraints();
		gridBagConstraints21121.gridx = 0;
		gridBagConstraints21121.gridy = 2;
		gridBagConstraints21121.gridwidth = 3;
		gridBagConstraints21121.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints21121.insets = new Insets(5, 0, 5, 0);
		advancedPanel.add(cacheImgCB, gridBagConstraints21121);
		nodeLimitCB.setText("Warn if Opening a Tree Node With More Than");
		nodeLimitCB.setToolTipText("<html>Option to skip loading thumbnails when the number of images exceeds defined limit.<br>Performance can degrade if too many thumbnails are created.");
		// Registered before the stored value is loaded, so setSelected(true) below reaches this
		// listener. Loading false fires no event, so the field is updated once more after loading.
		nodeLimitCB.addChangeListener(new NodeLimitChangeListener(this));
		GridBagConstraints gridBagConstraints1221 = new GridBagConstraints();
		gridBagConstraints1221.gridx = 0;
		gridBagConstraints1221.gridy = 3;
		gridBagConstraints1221.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1221.insets = new Insets(5, 0, 5, 0);
		advancedPanel.add(nodeLimitCB, gridBagConstraints1221);
		nodeLimitField.setHorizontalAlignment(SwingConstants.RIGHT);
		// A placeholder that equals getNodeLimit's fallback; the stored limit replaces it once
		// prefs are loaded.
		nodeLimitField.setText("10000");
		nodeLimitField.setToolTipText("<html>Set the minimum number of the thumbnails required to trigger the warning.");
		GridBagConstraints gridBagConstraints1321 = new GridBagConstraints();
		gridBagConstraints1321.gridx = 1;
		gridBagConstraints1321.gridy = 3;
		gridBagConstraints1321.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1321.insets = new Insets(4, 0, 5, 0);
		advancedPanel.add(nodeLimitField, gridBagConstraints1321);
		jLabel8.setText("Thumbnails");
		GridBagConstraints gridBagConstraints1421 = new GridBagConstraints();
		gridBagConstraints1421.gridx = 2;
		gridBagConstraints1421.gridy = 3;
		gridBagConstraints1421.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1421.insets = new Insets(8, 4, 5, 0);
		advancedPanel.add(jLabel8, gridBagConstraints1421);
		dynaCB.setText("Dynamically Load/Unload Thumbnail Images While Scrolling");
		dynaCB.setToolTipText("<html>Display a large number of thumbnails even in low memory.<br>Works best when thumbnail caching is activated.");
		GridBagConstraints gridBagConstraints1521 = new GridBagConstraints();
		gridBagConstraints1521.gridx = 0;
		gridBagConstraints1521.gridy = 4;
		gridBagConstraints1521.gridwidth = 3;
		gridBagConstraints1521.anchor = GridBagConstraints.NORTHWEST;
		// The last Advanced row gets all spare height, so the NORTHWEST-anchored rows above stay
		// packed at the top of the tab.
		gridBagConstraints1521.weighty = 2.0D;
		gridBagConstraints1521.insets = new Insets(5, 0, 5, 0);
		advancedPanel.add(dynaCB, gridBagConstraints1521);
		jTabbedPane1.addTab("Advanced", advancedPanel);
		GridBagConstraints gridBagConstraints4211 = new GridBagConstraints();
		gridBagConstraints4211.gridx = 0;
		gridBagConstraints4211.gridy = 4;
		gridBagConstraints4211.fill = GridBagConstraints.BOTH;
		add(jTabbedPane1, gridBagConstraints4211);
		// A null path leaves exifPath null and the path field blank, so getExifPath can return
		// null.
		if (exifPath!=null) {
			this.exifPath = exifPath;
			pathField.setText(exifPath.getAbsolutePath());
		}
		widthField.setText(String.valueOf(BelvaBex.exportWidth));
		heightField.setText(String.valueOf(BelvaBex.exportHeight));
		exportExifCB.setSelected(BelvaBex.exportExif);
		applyPainterCB.setSelected(BelvaBex.applyPainter);
		exportSizeCB.setSelected(BelvaBex.exportSize);
		thumbnailCheckbox.setSelected(cache);
		extField.setText(extensions);
		slideshowField.setText(String.valueOf(slideDur));
		AppPrefs prefs = AppPrefs.getInstance();
		saveFilterCB.setSelected(saveFilters);
		showActionsCB.setSelected(prefs.isShowActions());
		// Inverted on purpose: the box means "backup off", so a stored enabled backup shows as
		// unchecked.
		turnOffBackupCB.setSelected(! prefs.isExifToolBackupEnabled());
		sortCB.setSelected(prefs.isSortByDate());
		scanCB.setSelected(prefs.isScanEnabled());
		rolloverCB.setSelected(prefs.isRolloverEnabled());
		tagsCB.setSelected(prefs.isTagsEnabled());
		cacheImgCB.setSelected(prefs.isCacheImages());
		nodeLimitCB.setSelected(prefs.isNodeLimitEnabled());
		updateNodeLimitField(this);
		dynaCB.setSelected(prefs.isDynamicLoad());
		// Runs after the enabled state is set; setText still works on a disabled field, so the
		// stored limit is shown either way.
		nodeLimitField.setText(String.valueOf(prefs.getNodeLimit()));
		nativeChooserCB.setSelected(prefs.isNativeChooser());
		// Visible only on Mac when useNativeDialogs returns true. The box is still loaded from
		// prefs when hidden, and isNativeChooserEnabled reports that loaded value.
		boolean showNativeChooser = false;
		if (BelvaBex.isMac()) {
			showNativeChooser = BelvaBex.useNativeDialogs();
		}
		nativeChooserCB.setVisible(showNativeChooser);
		// Catalogs are added in the order prefs returns them. A stored current catalog missing
		// from that list is still shown, because an editable combo accepts a selected item that is
		// not in its list.
		for (String db : prefs.getCatalogs()) { dbComboBox.addItem(db); }
		dbComboBox.setSelectedItem(prefs.getCurrentCatalog());
		// Joins the GraphicsMagick types with commas but no trailing comma. With three entries, x
		// becomes 1 and 2 before commas are added; at 3 it equals the size and no comma follows.
		// An empty collection yields an empty field.
		StringBuilder builder = new StringBuilder();
		int x = 0;
		for (String type : BelvaBex.gfxMagicExtensions) {
			builder.append(type);
			// Add comma except for last item
			x++;
			if (x < BelvaBex.gfxMagicExtensions.size()) { builder.append(","); }
		}
		gfxMagicField.setText(builder.toString());
		// Added after loading, and setSelected never fires ActionEvents anyway, so only user
		// clicks reach this listener. Loading the stored value does not re-apply it.
		showActionsCB.addActionListener(new ShowActionsListener(this));
		
		// Only the free-text fields get the context menu. The read-only path field and the node
		// limit field do not.
		extField.addMouseListener(new ContextMenuMouseListener());
		widthField.addMouseListener(new ContextMenuMouseListener());
		heightField.addMouseListener(new ContextMenuMouseListener());
		slideshowField.addMouseListener(new ContextMenuMouseListener());
		gfxMagicField.addMouseListener(new ContextMenuMouseListener());
		// For an editable combo the editor component is the field the user types into. The cast
		// requires the look and feel to supply a JTextField there.
		JTextField dbText = (JTextField) dbComboBox.getEditor().getEditorComponent();
		dbText.addMouseListener(new ContextMenuMouseListener());

	}
	
	/**
	 * Deletes files below file depth-first, then file itself, reporting progress through task.
	 * Returns only the outcome of deleting file itself; failures on entries below it are ignored.
	 * A path that does not exist skips the walk and returns the result of delete on a missing
	 * path.
	 */
	public static boolean deleteRecursively(File file, BackgroundTask task) throws UserCancelException {
		
		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Entries named database or prefs are deleted in one call, without recursion.
				// File.delete removes a directory only when it is empty, so a non-empty folder
				// with either name stays, with its contents.
				if (files[i].isDirectory() == false || files[i].getName().equals("database") || files[i].getName().equals("prefs") ) {
					// plain file, or the database/prefs folder, which is not descended into
					task.checkCancelled();
					task.setMessage("Removing Thumbnail: " + files[i].getAbsolutePath());
					files[i].delete();
				} else {
					// Subfolders are emptied first, because File.delete fails on a directory that
					// still has entries.
					deleteRecursively(files[i], task);
				}
			}
		}
		// Succeeds only if everything below was removed. A surviving database or prefs folder, or
		// any failed delete, makes this return false.
		return(file.delete());
		
	}
	
	/**
	 * Null when no path was passed in and none has been chosen with Browse.
	 */
	public final File getExifPath() {
		return exifPath;
	}
	
	public final boolean isSaveFilterEnabled() {
		return saveFilterCB.isSelected();
	}
	
	public final boolean isShowActionsEnabled() {
		return showActionsCB.isSelected();
	}
	
	/**
	 * True means ExifTool backup should be off, the inverse of the AppPrefs flag the box was
	 * loaded from.
	 */
	public final boolean isTurnOffBackupEnabled() {
		return turnOffBackupCB.isSelected();
	}
	
	public final boolean isSortEnabled() {
		return sortCB.isSelected();
	}
	
	public final boolean isScanEnabled() {
		return scanCB.isSelected();
	}
	
	public final boolean isRolloverEnabled() {
		return rolloverCB.isSelected();
	}
	
	public final boolean isTagsEnabled() {
		return tagsCB.isSelected();
	}
	
	public final boolean isCacheImagesEnabled() {
		return cacheImgCB.isSelected();
	}
	
	public final boolean isNodeLimitEnabled() {
		return nodeLimitCB.isSelected();
	}
	
	public final boolean isDynaLoadEnabled() {
		return dynaCB.isSelected();
	}
	
	/**
	 * Parses the field and drops any minus sign: "-500" gives 500. Text that is not an int gives
	 * 10000, including blank input, "abc" or a value beyond int range. The default is the same as
	 * the field's initial text.
	 */
	public final int getNodeLimit() {
		int limit = 10000;
		try {
			limit = Math.abs(Integer.parseInt(nodeLimitField.getText()));
		} catch (Exception e) {
			limit = 10000;
		}
		return limit;
	}
	
	/**
	 * Reports the box's state even when it is hidden on non-Mac platforms.
	 */
	public final boolean isNativeChooserEnabled() {
		return nativeChooserCB.isSelected();
	}
	
	public final boolean isThumbnailCacheEnabled() {
		return thumbnailCheckbox.isSelected();
	}
	
	/**
	 * Nothing happens unless the user answers Yes. The task runs in the background with the main
	 * frame as its owner, so this returns at once.
	 */
	static void clearThumbnailCache(Configuration configuration) {
		if (JOptionPane.showConfirmDialog(configuration, "Are you sure you want to clear the thumbnail cache?",
				"Thumbnail Cache", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			new ClearThumbnailCacheTask(BelvaBex.mainFrame).start();
		}
	}
	
	/**
	 * The prompt shows the selected item, which may be a name typed into the editable combo rather
	 * than one from the list.
	 */
	static void clearSelectedCatalog(Configuration configuration) {
		if (JOptionPane.showConfirmDialog(configuration,
				"Are you sure you want to remove catalog " + configuration.dbComboBox.getSelectedItem() + "?",
				"Index", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			// The current catalog is closed before the clearing task starts, and it stays closed
			// even though the task runs later.
			BelvaBex.closeCatalog();
			// Trimmed after the prompt, so " Default " is cleared as "Default", although the
			// prompt showed the untrimmed text.
			String catalog = ((String) configuration.dbComboBox.getSelectedItem()).trim();
			new ClearCatalogTask(configuration, new JFrame[] { BelvaBex.mainFrame }, catalog).start();
		}
	}
	
	/**
	 * Checking Original Size disables both dimension fields, and unchecking re-enables them. The
	 * typed numbers are kept either way.
	 */
	static void updateExportSizeFields(Configuration configuration) {
		configuration.widthField.setEnabled(!configuration.exportSizeCB.isSelected());
		configuration.heightField.setEnabled(!configuration.exportSizeCB.isSelected());
	}
	
	static void browseExifTool(Configuration configuration) {
		// A null result, as from cancelling the chooser, leaves the current path and field
		// unchanged.
		File file = BelvaBex.chooseFile(configuration, false);
		if (file != null) {
			// A plain substring test: any name containing "-k", such as "exiftool(-k).exe", is
			// rejected, and the warning returns early without touching the stored path.
			if (file.getName().indexOf("-k") != -1) {
				JOptionPane.showMessageDialog(configuration,
						"'exiftool(-k).exe' must be renamed to 'exiftool.exe'. See the ExifTool documentation for details.",
						"Warning", JOptionPane.WARNING_MESSAGE);
				return;
			}
			configuration.exifPath = file;
			configuration.pathField.setText(file.getAbsolutePath());
		}
	}
	
	static void chooseExtensions(Configuration configuration) {
		PickerPanel panel = new PickerPanel("file extensions. Leave blank for all supported ExifTool file extensions.");
		panel.setOptions(BelvaBex.supportedExtensions);
		// Pre-selects the options already typed in the field, so reopening the picker shows the
		// current list.
		panel.setValue(configuration.extField.getText(), 20);
		// Only OK writes back. Cancel or closing the dialog keeps the field text as it was.
		if (JOptionPane.showConfirmDialog(configuration, panel, "Select File Extensions",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			configuration.extField.setText(panel.getValue());
		}
	}
	
	/**
	 * Keeps the limit field usable only while the warning box is checked. It is called from the
	 * constructor after loading, because loading false fires no change event.
	 */
	static void updateNodeLimitField(Configuration configuration) {
		configuration.nodeLimitField.setEnabled(configuration.nodeLimitCB.isSelected());
	}
}
