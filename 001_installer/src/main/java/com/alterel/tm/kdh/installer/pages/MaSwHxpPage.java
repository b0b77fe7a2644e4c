/*
 * Provides an installer wizard page that edits one properties context: a table of from/to ranges,
 * each paired with a file, a table of default files, a source directory and two soft-type
 * checkboxes. On first show, onShow reads the numbered keys "sw.update.ma.range.N.*" and
 * "sw.update.ma.default.N.file", counting up from 1. onBeforeNext validates what the user entered,
 * and saveConfiguration writes the rows back under consecutive numbers and removes stale
 * higher-numbered keys. In silent mode no widgets are built, and doSilentInstall works from the
 * stored properties alone. Every read and write goes through the shared InstallContext with the
 * proprtiesCtxType selector.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.MainFrame;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.SilentInstallException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

public class MaSwHxpPage  extends BaseConfigWizardPage {

	/**
	 * Holds range rows in an HxpRangeModel; column 2 always holds a File because the model wraps
	 * edited text.
	 */
	private JTable tableRangeFiles;
	/**
	 * Cells here are File objects when added or loaded and editor Strings after an edit, so
	 * callers convert with toString.
	 */
	private JTable tableDefaultFiles;
	private JTextField textSwPath;
	/**
	 * Both checkboxes persist as "true"/"false" strings under the "softtype.*" keys.
	 */
	private JCheckBox softUnipos;
	private JCheckBox softCisbase;
	/**
	 * Selector passed with every ctx read and write, fixed in the constructor to the
	 * software-update properties context.
	 */
	private InstallContext.ProprtiesCtxType proprtiesCtxType;

	public MaSwHxpPage() {
		// These two assignments come before the silent check because doSilentInstall needs both
		// even when no widgets exist.
		proprtiesCtxType = InstallContext.ProprtiesCtxType.SW_UPDATE_PROPERTIES_CTX;
		ctx = InstallContext.getCtx();
		// In silent mode the constructor returns here, so every table, text field and checkbox
		// stays null and any widget-touching method would throw NullPointerException.
		if(isSilent())
			return;

		setLayout(new GridBagLayout());
		// Single selection matters because Delete removes only getSelectedRow.
		tableRangeFiles = new JTable(new HxpRangeModel());
		tableRangeFiles.setColumnSelectionAllowed(false);
		tableRangeFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableRangeFiles.getTableHeader().setReorderingAllowed(false);


		JLabel label = new JLabel(MainFrame.resources.getString("title.sw_hxp.list"));
		// Grid rows are 0 range label, 1 range table with its buttons in column 1, 2 default
		// label, 3 default table with buttons, 4 path label, 5 path field with browse, 6 soft-type
		// panel.
		add(label, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		tablePanel.add(tableRangeFiles.getTableHeader(), BorderLayout.NORTH);
		tablePanel.add(new JScrollPane(tableRangeFiles), BorderLayout.CENTER);
		add(tablePanel, new GridBagConstraints(0, 1, 1, 1, 100, 100, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout(0, 5));
		JButton btnAdd = new JButton("+");
		JButton btnDelete = new JButton("X");
		btnPanel.add(btnAdd, BorderLayout.NORTH);
		btnPanel.add(btnDelete, BorderLayout.SOUTH);
		add(btnPanel, new GridBagConstraints(1, 1, 1, 1, 0.01, 100, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				HxpRangeModel model = (HxpRangeModel) tableRangeFiles.getModel();
				// A new row starts with empty from/to and File(""); onBeforeNext rejects it until
				// all three cells are filled.
				model.addRow(new HxpFile("", "", new File("")));
				tableRangeFiles.revalidate();
				// The last index is the new row because addRow appends and fires the insert, so
				// editing opens on its "from" cell.
				tableRangeFiles.editCellAt(model.getRowCount()-1, 0);
			}
		});

		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = tableRangeFiles.getSelectedRow();
				// getSelectedRow returns -1 when nothing is selected, and then no row is removed.
				if(row!=-1) {
					HxpRangeModel model = (HxpRangeModel) tableRangeFiles.getModel();
					model.deleteRow(row);
				}
				tableRangeFiles.revalidate();
			}
		});

		// One column with zero rows; rows are filled by onShow or the second "+" button.
		tableDefaultFiles = new JTable(new DefaultTableModel(new Object[]{MainFrame.resources.getString("title.sw_hxp.file")}, 0));
		tableDefaultFiles.setColumnSelectionAllowed(false);
		tableDefaultFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableDefaultFiles.getTableHeader().setReorderingAllowed(false);

		label = new JLabel(MainFrame.resources.getString("title.sw_hxp.default"));
		add(label, new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		tablePanel.add(tableDefaultFiles.getTableHeader(), BorderLayout.NORTH);
		tablePanel.add(new JScrollPane(tableDefaultFiles), BorderLayout.CENTER);
		add(tablePanel, new GridBagConstraints(0, 3, 1, 1, 100, 100, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		// The panel and button variables are reused, so the listeners attached further down bind
		// to this second pair, which serves the default-files table.
		btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout(0, 5));
		btnAdd = new JButton("+");
		btnDelete = new JButton("X");
		btnPanel.add(btnAdd, BorderLayout.NORTH);
		btnPanel.add(btnDelete, BorderLayout.SOUTH);
		add(btnPanel, new GridBagConstraints(1, 3, 1, 1, 0.01, 100, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		add(new JLabel(MainFrame.resources.getString("title.sw.path")), 
				new GridBagConstraints(0, 4, 2, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		textSwPath = new JTextField();
		add(textSwPath, new GridBagConstraints(0, 5, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		JButton btnBrowseSwPath = new JButton("...");
		add(btnBrowseSwPath, new GridBagConstraints(1, 5, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		JPanel softTypePanel=new JPanel(new BorderLayout());
		softTypePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), MainFrame.resources.getString("caption.softType")));
		add(softTypePanel, new GridBagConstraints(0,6,2,2,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));
		// This BoxLayout replaces the BorderLayout passed to the constructor, stacking the
		// checkboxes vertically.
		softTypePanel.setLayout(new BoxLayout(softTypePanel,BoxLayout.Y_AXIS));
		
		softCisbase=new JCheckBox(MainFrame.resources.getString("caption.softType.CISBASE"));
		softTypePanel.add(softCisbase);
		softUnipos=new JCheckBox(MainFrame.resources.getString("caption.softType.UNIPOS"));
		softTypePanel.add(softUnipos);

		btnBrowseSwPath.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// The chooser starts in the typed directory if there is one, otherwise in
				// install.path/sw, or in install.path itself when sw does not exist yet; with
				// install.path /opt/app and no sw folder it opens /opt/app.
				if(!textSwPath.getText().isEmpty()) {
					fileChooser.setCurrentDirectory(new File(textSwPath.getText()));
				} else {
					// The cast assumes the "install.path" variable holds a File.
					File dir = new File((File) ctx.getVarsCtxVal("install.path"), "sw");
					if(!dir.exists())
						dir = dir.getParentFile();
					fileChooser.setCurrentDirectory(dir);
				}

				// Only an approved choice replaces the text; cancelling leaves the field as it
				// was.
				if(JFileChooser.APPROVE_OPTION == fileChooser.showDialog(MainFrame.mainFrame, "Select"))
					textSwPath.setText(fileChooser.getSelectedFile().getAbsolutePath());
			}
		});

		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DefaultTableModel model = (DefaultTableModel) tableDefaultFiles.getModel();
				// The new default row holds File("") until edited, which onBeforeNext rejects as
				// not a file.
				model.addRow(new Object[]{new File("")});
				tableDefaultFiles.revalidate();
				tableDefaultFiles.editCellAt(model.getRowCount()-1, 0);
			}
		});

		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = tableDefaultFiles.getSelectedRow();
				if(row!=-1)
					((DefaultTableModel)tableDefaultFiles.getModel()).removeRow(row);
				tableDefaultFiles.revalidate();
			}
		});
	}

	@Override
	public boolean onBeforeBack() {
		if(tableRangeFiles.isEditing())
			tableRangeFiles.getCellEditor().cancelCellEditing();
		if(tableDefaultFiles.isEditing())
			tableDefaultFiles.getCellEditor().cancelCellEditing();
		return true;
	}

	@Override
	public boolean onBeforeNext() {
		if(tableRangeFiles.isEditing())
			tableRangeFiles.getCellEditor().stopCellEditing();
		if(tableDefaultFiles.isEditing())
			tableDefaultFiles.getCellEditor().cancelCellEditing();

		HxpRangeModel rangeModel = (HxpRangeModel) tableRangeFiles.getModel();
		for(int row=0; row<rangeModel.getRowCount(); row++) {
			// The casts assume the editor commits Strings for columns 0 and 1; whitespace-only
			// values count as empty.
			String from = (String)rangeModel.getValueAt(row, 0);
			String to = (String)rangeModel.getValueAt(row, 1);
			if(from.trim().isEmpty() || to.trim().isEmpty()) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.sw_range_empty"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			File f = (File) rangeModel.getValueAt(row, 2);
			// isFile is false for directories and missing paths alike, so a row left at File("")
			// fails here.
			if(!f.isFile() || !f.exists()) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.file_not_exists"), f.getAbsolutePath()), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		DefaultTableModel defModel = (DefaultTableModel) tableDefaultFiles.getModel();
		for(int row=0; row<defModel.getRowCount(); row++) {
			// An edited cell holds the editor's String, an added or loaded one a File.
			File f = new File(defModel.getValueAt(row, 0).toString());
			if(!f.isFile() || !f.exists()) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.file_not_exists"), f.getAbsolutePath()), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Only an empty field is rejected; whitespace is not trimmed here.
		if(textSwPath.getText().isEmpty()) {
			JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.sw_dir_not_set"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		File swDir = new File(textSwPath.getText());
		// OK_OPTION and YES_OPTION are both 0, so answering Yes creates the directory and a failed
		// mkdirs blocks the step, while answering No lets the step pass with no directory.
		if(!swDir.exists() && JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(MainFrame.mainFrame, String.format(MainFrame.resources.getString("msg.dir_not_exists"), swDir.getAbsolutePath()), MainFrame.resources.getString("title.confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			if(!swDir.mkdirs()) {
				JOptionPane.showMessageDialog(MainFrame.mainFrame, MainFrame.resources.getString("msg.dir_create_error"), MainFrame.resources.getString("title.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		return true;
	}

	@Override
	public void disposePage() {}

	@Override
	public void onShow() {
		super.onShow();

		// Loading happens only on the first show, so returning to the page keeps the user's edits
		// instead of reloading stored values.
		if(isFirstShow()) {
			HxpRangeModel rangeModel = (HxpRangeModel) tableRangeFiles.getModel();
			// clear fires no table event; the rows added below and the revalidate refresh the
			// view.
			rangeModel.clear();
			int rangeIndex = 1;
			// Indexes are read from 1 upward and stop at the first one missing any of from, to or
			// file; stored ranges 1, 2 and 4 load only 1 and 2.
			while(true) {
				String prefix = "sw.update.ma.range."+rangeIndex+".";
				String from = ctx.getProperty(proprtiesCtxType, prefix+"from");
				String to = ctx.getProperty(proprtiesCtxType, prefix+"to");
				String file = ctx.getProperty(proprtiesCtxType, prefix+"file");
				if(from==null || to==null || file==null)
					break;
				rangeModel.addRow(new HxpFile(from, to, new File(file)));
				rangeIndex++;
			}
			tableRangeFiles.revalidate();
			
			DefaultTableModel defModel = (DefaultTableModel) tableDefaultFiles.getModel();
			int defIndex = 1;
			// Default files follow the same numbering, stopping at the first missing "file" key.
			while(true) {
				String prefix = "sw.update.ma.default."+defIndex+".";
				String file = ctx.getProperty(proprtiesCtxType, prefix+"file");
				if(file==null)
					break;
				defModel.addRow(new Object[]{new File(file)});
				defIndex++;
			}
			tableDefaultFiles.revalidate();

			// When "sw.source.location" is absent the field defaults to the absolute path of
			// install.path/sw.
			textSwPath.setText(ctx.getProperty(proprtiesCtxType, "sw.source.location", new File((File)ctx.getVarsCtxVal("install.path"), "sw").getAbsolutePath()));
			
			softCisbase.setSelected(checkSoftType("softtype.cisbase"));
			softUnipos.setSelected(checkSoftType("softtype.unipos"));
		}
	}

	/**
	 * A missing or empty value means checked; otherwise Boolean.valueOf applies, so "TRUE" gives
	 * true and any other text, such as "yes", gives false.
	 */
	private boolean checkSoftType(String key) {
		String value=ctx.getProperty(proprtiesCtxType, key);
		return (value!=null)&&(!value.isEmpty())?Boolean.valueOf(value):true;
	}
	
	@Override
	public String getTitle() {
		return MainFrame.resources.getString("title.sw_hxp");
	}

	@Override
	public boolean isPageVisible() {
		// The page shows only when the component list contains com.alterel.tm.clas.
		return super.isPageVisible() && ((List<String>) ctx.getVarsCtxVal("install.components")).contains("com.alterel.tm.clas");
	}

	protected String getPropertiesFile() {
		return "sw_update.properties";
	}

	/**
	 * This model fires row events on add and delete; the page also calls revalidate after each.
	 */
	public static class HxpRangeModel extends AbstractTableModel {
		/**
		 * Row index equals list index; every model method reads or changes this list in place.
		 */
		private ArrayList<HxpFile> files = new ArrayList<HxpFile>();

		public void deleteRow(int row) {
			// An out-of-range row throws IndexOutOfBoundsException from the list before any event
			// is fired.
			files.remove(row);
			fireTableRowsDeleted(row, row);
		}

		public HxpFile getRow(int row) {
			return files.get(row);
		}

		public void addRow(HxpFile hxpFile) {
			files.add(hxpFile);
			fireTableRowsInserted(files.size() - 1, files.size() - 1);
		}
		
		public void clear() {
			// No table event is fired here, so callers refresh the table themselves.
			files.clear();
		}

		@Override
		public int getRowCount() {
			return files.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return MainFrame.resources.getString("title.sw_hxp.from");
			case 1:
				return MainFrame.resources.getString("title.sw_hxp.to");
			case 2:
				return MainFrame.resources.getString("title.sw_hxp.file");
			}
			// Columns outside 0 to 2 get a null header.
			return null;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return files.get(rowIndex).rangeFrom;
			case 1:
				return files.get(rowIndex).rangeTo;
			case 2:
				return files.get(rowIndex).file;
			}
			return null;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// With no column class declared, JTable's default editor commits plain Strings, which
			// setValueAt below expects.
			return true;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				files.get(rowIndex).rangeFrom = (String) aValue;
				break;
			case 1:
				files.get(rowIndex).rangeTo = (String) aValue;
				break;
			case 2:
				// Edited text is wrapped in a File so getValueAt(row, 2) keeps returning a File
				// for the casts in onBeforeNext and saveConfiguration.
				files.get(rowIndex).file = new File((String) aValue);
				break;
			}
		}
	}

	/**
	 * Mutable holder for one range row; HxpRangeModel writes its private fields directly, which
	 * the enclosing class permits.
	 */
	public static class HxpFile {
		private String rangeFrom;
		private String rangeTo;
		private File file;

		public HxpFile(String rangeFrom, String rangeTo, File file) {
			this.rangeFrom = rangeFrom;
			this.rangeTo = rangeTo;
			this.file = file;
		}
	}

	public static class FileCellEditor implements TableCellEditor {
		private JTextField textPath;
		private JPanel component;
		private JTable editTable;
		private int nRow;
		private int nColumn;

		public FileCellEditor() {
			textPath = new JTextField();
			textPath.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					stopCellEditing();
				}
			});
			component = new JPanel();
			component.setLayout(new BorderLayout());
			component.add(textPath, BorderLayout.CENTER);
			JButton btnBrowse = new JButton("...");
			component.add(btnBrowse, BorderLayout.EAST);
		}

		@Override
		public Object getCellEditorValue() {
			return textPath.getText();
		}

		@Override
		public boolean isCellEditable(EventObject anEvent) {
			return true;
		}

		@Override
		public boolean shouldSelectCell(EventObject anEvent) {
			return true;
		}

		@Override
		public boolean stopCellEditing() {
			editTable.setValueAt(new File(textPath.getText()), nRow, nColumn);
			return true;
		}

		@Override
		public void cancelCellEditing() {
		}

		@Override
		public void addCellEditorListener(CellEditorListener l) {
		}

		@Override
		public void removeCellEditorListener(CellEditorListener l) {
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			editTable = table;
			nRow = row;
			nColumn = column;
			textPath.setText(((File)value).getAbsolutePath());
			return component;
		}
	}

	@Override
	public void doSilentInstall() throws SilentInstallException {
		if(ctx.getProperty(proprtiesCtxType, "sw.source.location")!=null)
			new File(ctx.getProperty(proprtiesCtxType, "sw.source.location")).mkdirs();
		try {
			ctx.saveConfiguration(proprtiesCtxType);
		} catch (SaveConfigException e) {
			throw new SilentInstallException(e.getMessage());
		}
	}

	@Override
	public void saveConfiguration() throws SaveConfigException {
		// If the page was never shown, nothing is written and the context is not saved.
		if(wasShown()) {
			HxpRangeModel rangeModel = (HxpRangeModel) tableRangeFiles.getModel();
			for(int row=0; row<rangeModel.getRowCount(); row++) {
				String from = (String)rangeModel.getValueAt(row, 0);
				String to = (String)rangeModel.getValueAt(row, 1);
				File path = (File)rangeModel.getValueAt(row, 2);
				// Rows are numbered from 1 in table order, so deleting the second of three rows
				// writes the old third row as range 2.
				String prefix = "sw.update.ma.range."+(row+1)+".";
				ctx.writeProperty(proprtiesCtxType, prefix+"from", from);
				ctx.writeProperty(proprtiesCtxType, prefix+"to", to);
				ctx.writeProperty(proprtiesCtxType, prefix+"file", path.getAbsolutePath());
			}
			// drop entries left over beyond the current row count
			int rangeIndex = rangeModel.getRowCount()+1;
			while(true) {
				String prefix = "sw.update.ma.range."+rangeIndex+".";
				String from = ctx.getProperty(proprtiesCtxType, prefix+"from");
				String to = ctx.getProperty(proprtiesCtxType, prefix+"to");
				String file = ctx.getProperty(proprtiesCtxType, prefix+"file");
				// Removal stops only when all three keys are absent, so an index left with any one
				// key is still cleared; with three rows now and stored ranges 4 and 5, it removes
				// 4 and 5 and stops at 6.
				if(from==null && to==null && file==null)
					break;
				ctx.removeProperty(proprtiesCtxType, prefix+"from");
				ctx.removeProperty(proprtiesCtxType, prefix+"to");
				ctx.removeProperty(proprtiesCtxType, prefix+"file");
				rangeIndex++;
			}

			DefaultTableModel defModel = (DefaultTableModel) tableDefaultFiles.getModel();
			for(int row=0; row<defModel.getRowCount(); row++) {
				// The toString conversion accepts both the File and the String forms a cell can
				// hold.
				File path = new File(defModel.getValueAt(row, 0).toString());
				String prefix = "sw.update.ma.default."+(row+1)+".";
				ctx.writeProperty(proprtiesCtxType, prefix+"file", path.getAbsolutePath());
			}
			int defIndex = defModel.getRowCount()+1;
			while(true) {
				String prefix = "sw.update.ma.default."+defIndex+".";
				String file = ctx.getProperty(proprtiesCtxType, prefix+"file");
				// Stale default keys are removed from the first unused index up to the first
				// missing one.
				if(file==null)
					break;
				ctx.removeProperty(proprtiesCtxType, prefix+"file");
				defIndex++;
			}
			// The source location is stored as typed, while the file paths above are stored as
			// absolute paths.
			ctx.writeProperty(proprtiesCtxType, "sw.source.location", textSwPath.getText());
			ctx.writeProperty(proprtiesCtxType, "softtype.cisbase", Boolean.toString(softCisbase.isSelected()));
			ctx.writeProperty(proprtiesCtxType, "softtype.unipos", Boolean.toString(softUnipos.isSelected()));
			// Persists the context; a SaveConfigException propagates to the caller.
			ctx.saveConfiguration(proprtiesCtxType);
		}
	}
}
