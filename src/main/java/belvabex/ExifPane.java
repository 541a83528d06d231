package belvabex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * The metadata pane beside the cards: a table of the shown file's tags, the chosen fields first,
 * and a Catalog section with the file's catalog tags when "Show Catalog Tags in Metadata Pane" is
 * on.
 */
public class ExifPane extends JPanel {

    /**
     * Created on first use by getInstance.
     */
    private static ExifPane instance = null;

    /**
     * file and values are volatile so other threads see the latest assignment. values is always
     * replaced whole and never changed in place.
     */
    private volatile ImageFile file;
    private volatile Map<String, String> values = Collections.emptyMap();
    private List<String> fields = new ArrayList<String>();
    private List<String> lines = Collections.emptyList();
    private final DefaultTableModel model;
    /** rows that are section titles, shown in bold */
    private final Set<Integer> sectionRows = new HashSet<Integer>();

    private ExifPane() {
        setLayout(new BorderLayout());
        // The table is read-only.
        model = new DefaultTableModel(new Object[]{"Tag", "Value"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(model);
        table.getColumnModel().getColumn(0).setPreferredWidth(110);
        table.getColumnModel().getColumn(1).setPreferredWidth(170);
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean selected,
                    boolean focus, int row, int column) {
                super.getTableCellRendererComponent(t, value, selected, focus, row, column);
                // The renderer is shared by all cells, so every row that is not a section title is
                // set back to plain. Otherwise bold would leak into the next cells.
                setFont(sectionRows.contains(row) ? getFont().deriveFont(Font.BOLD) : getFont().deriveFont(Font.PLAIN));
                // The tooltip shows the whole value when the column is too narrow. Empty cells get
                // none.
                setToolTipText(value == null || value.toString().length() == 0 ? null : value.toString());
                return this;
            }
        });
        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);
        setPreferredSize(new Dimension(280, 400));
        // A zero minimum lets the surrounding layout shrink the pane completely.
        setMinimumSize(new Dimension(0, 0));
    }

    /**
     * Synchronized so that two first calls on different threads still create only one pane.
     */
    public static synchronized ExifPane getInstance() {
        if (instance == null)
            instance = new ExifPane();
        return instance;
    }

    /**
     * The file whose tags are shown, or null.
     */
    public ImageFile getFile() {
        return file;
    }

    public void setFile(ImageFile file) {
        this.file = file;
    }

    /**
     * Shows "TagName: value" lines for file; an empty list clears the pane.
     */
    public void showExif(List<String> exifLines, ImageFile file) {
        this.file = file;
        // Kept so that setFields can show the same lines again in a new order.
        lines = exifLines;
        // Section indices refer to rows of the previous content, so they are cleared together with
        // the rows.
        sectionRows.clear();
        model.setRowCount(0);
        Map<String, String> newValues = new HashMap<String, String>();
        // parseExif keeps only lines with a colon after at least one character, so colon is never
        // -1 and name is never empty.
        for (String line : parseExif(exifLines, fields)) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon);
            String value = line.substring(colon + 1).trim();
            // A repeated tag gets a row for each line, but the map keeps the value of the later
            // row.
            newValues.put(name, value);
            model.addRow(new Object[]{name, value});
        }
        // Swapped in at once, so getTagValue never sees a half-filled map.
        values = newValues;
        if (file != null && AppPrefs.getInstance().isTagsEnabled())
            addCatalogSection(file);
    }

    /**
     * Adds the tags the current catalog holds for the file, if it holds any.
     */
    private void addCatalogSection(ImageFile file) {
        List<Object[]> rows = new ArrayList<Object[]>();
        try {
            Connection connection = BelvaBex.getConnection();
            // Without a catalog connection there is no Catalog section.
            if (connection == null)
                return;
            PreparedStatement statement = connection.prepareStatement(
                    "SELECT TAG.TAG_NAME, DATA.\"VALUE\" FROM FILE, DATA, TAG WHERE FILE.DIRECTORY = ? AND FILE.FILENAME = ?"
                    + " AND DATA.FILE_ID = FILE.FILE_ID AND TAG.TAG_ID = DATA.TAG_ID ORDER BY TAG.TAG_NAME");
            try {
                statement.setString(1, file.folder);
                statement.setString(2, file.fileName);
                ResultSet rs = statement.executeQuery();
                while (rs.next())
                    rows.add(new Object[]{rs.getString(1), rs.getString(2)});
            } finally {
                // Closing the statement also closes its ResultSet.
                statement.close();
            }
        } catch (SQLException e) {
            // a catalog that was never imported has no tables: there is nothing to show
            if (e.getMessage() == null || e.getMessage().indexOf("not found") == -1)
                e.printStackTrace();
            return;
        }
        // A file without catalog tags gets no empty Catalog title.
        if (rows.isEmpty())
            return;
        // The row count before adding equals the index of the title row that is added next.
        sectionRows.add(model.getRowCount());
        model.addRow(new Object[]{"Catalog", ""});
        for (Object[] row : rows)
            model.addRow(row);
    }

    /**
     * The shown value of a tag, or null when the shown file lacks it.
     */
    public String getTagValue(String tagName) {
        return values.get(tagName);
    }

    /**
     * Keeps the "TagName: value" lines, those of the given fields first in the fields' order, then
     * the others in their own order. fields may be null.
     */
    public static List<String> parseExif(List<String> exifLines, List<String> fields) {
        List<String> first = new ArrayList<String>();
        List<String> rest = new ArrayList<String>();
        // Holds at most one line per field, at that field's index, so the output follows the field
        // order.
        String[] byField = new String[fields == null ? 0 : fields.size()];
        for (String line : exifLines) {
            int colon = line.indexOf(':');
            // Skips lines without a colon and lines that start with one.
            if (colon <= 0)
                continue;
            int index = fields == null ? -1 : fields.indexOf(line.substring(0, colon));
            // Only the first line of a field moves forward; repeats stay in their place among the
            // others. For example, fields [ISO, Model] and lines [Make: A, Model: B, ISO: 100]
            // give [ISO: 100, Model: B, Make: A].
            if (index != -1 && byField[index] == null)
                byField[index] = line;
            else
                rest.add(line);
        }
        for (String line : byField) {
            if (line != null)
                first.add(line);
        }
        first.addAll(rest);
        return first;
    }

    /**
     * A script or filter result as a boolean: a Boolean as is, a number when not zero, text when
     * it reads "true"; anything else, and null, is false.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value instanceof String)
            return Boolean.parseBoolean(((String) value).trim());
        return false;
    }

    /**
     * Sets the tag names shown first and shows the current tags in the new order.
     */
    public void setFields(List<String> fields) {
        // Copied, so later changes to the caller's list do not affect the order.
        this.fields = fields != null ? new ArrayList<String>(fields) : new ArrayList<String>();
        // Reuses the lines and file of the last showExif. Before the first call the line list is
        // empty, so the pane is cleared.
        showExif(lines, file);
    }
}
