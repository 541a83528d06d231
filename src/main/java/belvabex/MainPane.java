/*
 * Builds the main window body. The image tree sits on the left, a card panel (image, thumbnails,
 * chart, browser) sits in the middle, and the EXIF pane is on the right, with the status bar
 * below. Callers switch cards through the show methods, and the CardLayout subclass records the
 * visible card name. lastSelNode and lastViewedData let the view return to the image last viewed
 * under a node. The browser card creates its Browser lazily and falls back to the desktop browser
 * when that fails. It is a lazily created singleton.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.event.MouseListener;
import java.net.URI;
import java.text.NumberFormat;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PieLabelLinkStyle;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.Rotation;

/**
 * Contains the image tree and the image, thumbnail, chart and browser panels
 * 
 */
public class MainPane extends JPanel {

	private JPanel chartPanel;
	private JPanel browserPanel;
	/**
	 * Set by the card layout override on every show call. It stays null until the first card
	 * switch.
	 */
	String currentPanelName;
	/**
	 * The tree node shown as thumbnails most recently. showThumbOrImage compares the next node
	 * against it.
	 */
	private DefaultMutableTreeNode lastSelNode;
	/**
	 * The image last shown in the image card, or last passed to showMap. It is given back when the
	 * same node is shown as thumbnails again.
	 */
	private ImageFile lastViewedData;

	/**
	 * Created on the first showBrowser or showMap call. It stays null if creation fails, so later
	 * calls try again.
	 */
	private Browser browser;
	
	private static MainPane instance = null;

	private JPanel cardPanel;

	private JSplitPane imagePane;

	private JSplitPane treeSplitPane;

	private MainPane() {

		setLayout(new BorderLayout());
		setOpaque(false);

		JScrollPane treePane = new JScrollPane(ImageTree.getInstance());

		// Overriding show is the only way the layout exposes which card is visible. Every card
		// switch in this class goes through it.
		cardPanel = new JPanel(new CardLayout() {
			// remembers the name of the card being shown
			@Override
			public void show(Container parent, String name) {
				currentPanelName = name;
				super.show(parent, name);
			}

		});

		
		cardPanel.add("Image", ImagePanel.getInstance());
		cardPanel.add("Thumb", ThumbnailPanel.getInstance());
		cardPanel.add("Chart", chartPanel = new JPanel(new BorderLayout()));
		cardPanel.add("Browser", browserPanel = new JPanel(new BorderLayout()));
		chartPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor(
				"Panel.background").darker()));

		imagePane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				true, cardPanel,
				ExifPane.getInstance());

		imagePane.setOneTouchExpandable(true);
		// A weight of 1.0 gives all extra width to the card panel, so the EXIF pane keeps its
		// width when resized.
		imagePane.setResizeWeight(1.0);

		treeSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				true, treePane,
				imagePane);

		// The tree gets 5% of any extra width and the image pane gets the rest.
		treeSplitPane.setResizeWeight(0.05);
		treeSplitPane.setOneTouchExpandable(true);
		add(treeSplitPane, BorderLayout.CENTER);
		
		// This runs after both split panes exist, since it needs their UI delegates' dividers.
		removeSubstanceListeners(imagePane);
		removeSubstanceListeners(treeSplitPane);
		add(StatusBar.getInstance(), BorderLayout.SOUTH);
		StatusBar.getInstance().show("Welcome to BelvaBex", 5000, false);

	}
	
	public final String getCurrentPanelName() {
		return currentPanelName;
	}
	
	/**
	 * Removes every divider mouse listener whose class name contains "substance". It assumes the
	 * pane uses a BasicSplitPaneUI, and any other UI class throws a ClassCastException.
	 */
	private static void removeSubstanceListeners(JSplitPane pane) {
		BasicSplitPaneDivider divider = ((BasicSplitPaneUI)pane.getUI()).getDivider();
		 
		MouseListener[] mouseListeners = divider.getMouseListeners();
		for (MouseListener listener : mouseListeners) {
		        String clzName = listener.getClass().getName();
		        if (clzName.indexOf("substance") != -1) {
		                divider.removeMouseListener(listener);
		        }
		}
	}

	/**
	 * Switches between the thumbnail and image cards. In thumbnail mode it clears the EXIF pane,
	 * image and chart, and returns lastViewedData only when selNode is the same node as last time;
	 * otherwise it returns null. For example, selecting node A, opening image X, then reselecting
	 * A returns X. Image mode records imageData and returns null.
	 */
	public final ImageFile showThumbOrImage(boolean thumbnail, DefaultMutableTreeNode selNode,
			ImageFile imageData) {
		ImageFile rv  = null;
		// Thumbnails are cleared in both branches.
		ThumbnailPanel.getInstance().clear(false);
		if (thumbnail) {
			if (selNode == lastSelNode)
				rv = lastViewedData;

			
			((CardLayout) cardPanel.getLayout()).show(cardPanel,
					"Thumb");
	
			ExifPane.getInstance().setFile(null);
			ExifPane.getInstance().showExif(Collections.<String>emptyList(), null);
	
			ImagePanel.getInstance().showImage(null, false, false, null);
	
			MainPane.getInstance().clearChart();
			
			lastSelNode = selNode;
			
		} else {
			// Recorded before the switch so a later thumbnail call on the same node can return it.
			lastViewedData = imageData;
			((CardLayout) cardPanel.getLayout()).show(cardPanel,
					"Image");
	
			// Keeps keyboard focus in the tree so navigation keys still move the selection.
			ImageTree.getInstance().requestFocus();
		}
		return rv;
	}

	/**
	 * Empties the chart card and revalidates and repaints it, so no old chart stays visible.
	 */
	public final void clearChart() {
		chartPanel.removeAll();
		chartPanel.revalidate();
		chartPanel.repaint();
	}

	/**
	 * Does nothing.
	 */
	public static void reset() {
	}

	/**
	 * Drops the details of the last folder, its chart, before an image is shown.
	 */
	public static void clearDetails() {
		getInstance().clearChart();
	}

	/**
	 * Repaints the cards, so that no stale preview stays on screen while an image loads.
	 */
	public final void refreshPreview() {
		// Repaints only the card panel; the tree and EXIF pane are untouched.
		cardPanel.repaint();
	}
	
	/**
	 * Shows url in the browser card. On the first call it tries to create the Browser. If that
	 * throws any Exception or Error, it puts a notice label in the card and tries the desktop
	 * browser. When that succeeds it returns without switching cards; otherwise the browser card
	 * shows the notice. Later calls reuse the existing Browser.
	 */
	public final void showBrowser(String url) {
		if (browser == null) {
			browserPanel.removeAll();
			try {
				browserPanel.add(browser = new Browser(url),
						BorderLayout.CENTER);
			} catch (Exception ee) {
				browserPanel.add(new JLabel("Maps not supported in this version of BelvaBex", SwingConstants.CENTER),
						BorderLayout.CENTER);
				if(openInBrowser(url)) return;
			} catch (Error ee) {
				browserPanel.add(new JLabel("Maps not supported in this version of BelvaBex", SwingConstants.CENTER),
						BorderLayout.CENTER);
				if(openInBrowser(url)) return;
			}
			// This is needed because the card's children changed after it may already have been
			// laid out.
			browserPanel.revalidate();
			
		} else {
			browser.load(url, false);
		}

		((CardLayout) cardPanel.getLayout()).show(cardPanel,
				"Browser");
	}
	
	/**
	 * Works like showBrowser, but the fallback opens a map URL built from lat and lon instead of
	 * url. A non-null data also becomes lastViewedData.
	 */
	public final void showMap(String url, ImageFile data, double lat, double lon) {
		if(data != null)
			lastViewedData = data;
		
		if (browser == null) {
			browserPanel.removeAll();
			try {
				browserPanel.add(browser = new Browser(url),
						BorderLayout.CENTER);
			} catch (Exception ee) {
				browserPanel.add(new JLabel("Maps not supported in this version of BelvaBex", SwingConstants.CENTER),
						BorderLayout.CENTER);
				if(openMapInBrowser(lat, lon)) return;
			} catch (Error ee) {
				browserPanel.add(new JLabel("Maps not supported in this version of BelvaBex", SwingConstants.CENTER),
						BorderLayout.CENTER);
				if(openMapInBrowser(lat, lon)) return;
			}
			browserPanel.revalidate();
			
		} else {
			browser.load(url, true);
		}

		((CardLayout) cardPanel.getLayout()).show(cardPanel,
				"Browser");
	}
	
	
	/**
	 * Returns false when Desktop or its BROWSE action is unsupported, or when the URI is malformed
	 * or browse throws. Returns true once the browse request is made.
	 */
	private static boolean openInBrowser(String url) {
		try {
			Desktop desktop = Desktop.isDesktopSupported() ? Desktop
					.getDesktop() : null;
			if ((desktop == null)
					|| !desktop.isSupported(Desktop.Action.BROWSE))
				return false;

			desktop.browse(new URI(url));
			return true;
		} catch (Exception e) {return false;}
	}
	
	private static boolean openMapInBrowser(double lat, double lon) {
		// Builds a map place URL from the raw decimal coordinates joined by a comma, for example
		// 48.85,2.35.
		String url = new StringBuilder("http://www.google.com/maps/place/").append(lat).append(",").append(lon).append("/data=!3m1!1e3").toString();
		try {
			Desktop desktop = Desktop.isDesktopSupported() ? Desktop
					.getDesktop() : null;
			if ((desktop == null)
					|| !desktop.isSupported(Desktop.Action.BROWSE))
				return false;

			desktop.browse(new URI(url));
			return true;
		} catch (Exception e) {return false;}
	}

	/**
	 * Replaces the chart card with a 3D vertical bar chart of dataset, with no legend and tooltips
	 * on, then shows that card. The title and axis labels use the look-and-feel foreground colour,
	 * and the backgrounds match this panel.
	 */
	public final void showBarChart(DefaultCategoryDataset dataset, String title) {

		chartPanel.removeAll();
		final JFreeChart chart = ChartFactory.createBarChart3D(null, null,
				null, dataset, // data
				PlotOrientation.VERTICAL, false, // include legend
				true, false);

		TextTitle titleStr = new TextTitle(title);
		Color titleColor = UIManager.getColor("Panel.foreground");
		titleStr.setPaint(titleColor);
		chart.setTitle(titleStr);

		// get a reference to the plot for further customisation...
		final CategoryPlot plot = (CategoryPlot) chart.getPlot();

		final ValueAxis valAxis = plot.getRangeAxis();
		valAxis.setTickLabelPaint(titleColor);

		CategoryAxis domainAxis = plot.getDomainAxis();
		// Category labels slant upward by π/6, which is 30 degrees, so long names overlap less.
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions
				.createUpRotationLabelPositions(Math.PI / 6));
		domainAxis.setLabelPaint(titleColor);
		domainAxis.setTickLabelPaint(titleColor);

		chart.setBackgroundPaint(getBackground());
		plot.setBackgroundPaint(getBackground());

		// Tooltips read "category: value", with the value formatted by the default locale's number
		// format.
		StandardCategoryToolTipGenerator tooltip = new StandardCategoryToolTipGenerator(
				"{1}: {2}", NumberFormat.getInstance());
		plot.getRenderer().setBaseToolTipGenerator(tooltip);

		final ChartPanel chartPanelRef = new ChartPanel(chart);
		chartPanel.add(chartPanelRef, BorderLayout.CENTER);
		chartPanel.revalidate();
		
		((CardLayout) cardPanel.getLayout()).show(cardPanel, "Chart");
	}

	/**
	 * Replaces the chart card with a 3D clockwise pie chart of dataset, with no legend, then shows
	 * that card. Colours follow the look and feel, as in the bar chart.
	 */
	public final void showPieChart(PieDataset dataset, String title) {

		chartPanel.removeAll();
		final JFreeChart chart = ChartFactory.createPieChart3D(null, // chart
																// title
				dataset, // data
				false, // include legend
				true, false);

		TextTitle titleStr = new TextTitle(title);
		Color titleColor = UIManager.getColor("Panel.foreground");
		titleStr.setPaint(titleColor);
		chart.setTitle(titleStr);

		PiePlot3D plot = (PiePlot3D) chart.getPlot();
		// The first slice starts at 290 degrees.
		plot.setStartAngle(290);
		plot.setCircular(true);
		plot.setDirection(Rotation.CLOCKWISE);
		plot.setLabelLinkPaint(Color.BLACK);
		// A null stroke draws no outline around the plot; labels get the same treatment below.
		plot.setOutlineStroke(null);

		plot.setLabelLinkStyle(PieLabelLinkStyle.QUAD_CURVE);

		plot.setLabelBackgroundPaint(getBackground());

		plot.setLabelOutlineStroke(null);

		plot.setLabelShadowPaint(getBackground());
		plot.setLabelPaint(titleColor);

		plot.setSectionOutlinePaint(Color.DARK_GRAY);

		chart.setBackgroundPaint(getBackground());
		plot.setBackgroundPaint(getBackground());

		final ChartPanel chartPanelRef = new ChartPanel(chart);
		chartPanel.add(chartPanelRef, BorderLayout.CENTER);
		chartPanel.revalidate();

		((CardLayout) cardPanel.getLayout()).show(cardPanel, "Chart");
	}

	/**
	 * Synchronized so two threads can't each build an instance. The first call builds the whole
	 * UI, including the other singletons it pulls in.
	 */
	public synchronized static MainPane getInstance() {
		if(instance == null)
			instance = new MainPane();
		
		return instance;
	}
	
	

}
