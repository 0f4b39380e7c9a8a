/*
 * Exercises GUIUtils helpers and the table, filter, converter and worker classes of the grid and
 * worker packages. Each test builds small anonymous subclasses that record what the code under
 * test does. Worker tests run real SwingWorkers and poll for the listener events with a time
 * limit.
 */
package pl.kl.tools.quicktools.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

import pl.kl.tools.quicktools.gui.grid.ITableRow;
import pl.kl.tools.quicktools.gui.grid.QuickFilterField;
import pl.kl.tools.quicktools.gui.grid.RowTableModel;
import pl.kl.tools.quicktools.gui.grid.context.ConverterContext;
import pl.kl.tools.quicktools.gui.grid.context.ConverterManager;
import pl.kl.tools.quicktools.gui.table.QuickTableModel;
import pl.kl.tools.quicktools.gui.worker.AbstractObjectWorker;
import pl.kl.tools.quicktools.gui.worker.WorkerObjectListener;

class GUIUtilsTest {

	@Test
	void fontScalingAndKeys() {
		// The bundled mono font must cover Polish letters and is created at size 15.
		assertTrue(GUIUtils.createMonoFont().canDisplay('ż'));
		assertEquals(15, GUIUtils.createMonoFont().getSize());
		BufferedImage scaled = GUIUtils.progressiveScaling(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), 500);
		assertEquals(500, scaled.getWidth());
		// Scaling 4000x3000 to width 500 keeps the 4:3 shape: 3000*500/4000 is 375.
		assertEquals(375, scaled.getHeight());
		KeyStroke ks = GUIUtils.installAction(new JPanel(), null, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK, "X");
		// The keystroke installed for Ctrl+S is formatted as "ctrl S"; the action itself may be
		// null.
		assertEquals("ctrl S", GUIUtils.getAccelerator(ks));
	}

	@Test
	void tableModelSharesTheGivenList() {
		List<String> list = new ArrayList<>(List.of("a", "c"));
		QuickTableModel<String> model = new QuickTableModel<String>() {
			@Override
			protected Object getValueAt(String data, int columnIndex) {
				return data.toUpperCase();
			}

			@Override
			protected void setValueAt(String data, Object value, int columnIndex) {
				// Writes the new value back into the shared list, which the assertions then check
				// directly.
				list.set(list.indexOf(data), data + value);
			}
		};
		model.setData(list);
		// addData with an index inserts at that row, giving a, b, c; without an index it appends.
		model.addData("b", 1);
		model.addData("d");
		// The model works on the very list it was given, so its changes show up in the caller's
		// list.
		assertEquals(List.of("a", "b", "c", "d"), list);
		assertEquals("B", model.getValueAt(1, 0));
		model.setValueAt("x", 1, 0);
		assertEquals("bx", list.get(1));
		model.removeData("a");
		// Passing the model's own list back to setData must leave the rows intact.
		model.setData(model.getData());
		assertEquals(List.of("bx", "c", "d"), list);
		assertEquals(3, model.getRowCount());
		assertEquals(String.class, model.getColumnClass(0));
	}

	@Test
	void filterPatternIsLiteralAndConvertersApply() {
		List<String> filtered = new ArrayList<>();
		QuickFilterField field = new QuickFilterField() {
			{
				// The initializer builds the components so that the inner text field exists before
				// the loop below.
				prepareGUI();
			}

			@Override
			protected void applyFilter() {
				// Records the text each time the filter runs.
				filtered.add(getText());
			}
		};
		for (Component component : field.getComponents()) {
			if (component instanceof JTextField) {
				((JTextField) component).setText("a.b");
			}
		}
		assertEquals(List.of("a.b"), filtered);
		// The dot is literal and case is ignored, so "xA.By" matches but "xaXby" does not.
		assertTrue(field.compilePattern().matcher("xA.By").matches());
		assertFalse(field.compilePattern().matcher("xaXby").matches());
		field.setSearchBegin(false);
		// With setSearchBegin(false), "xa.b" no longer matches.
		assertFalse(field.compilePattern().matcher("xa.b").matches());
		ConverterContext context = new ConverterContext();
		// ConverterContext defines no equals, so each instance is a separate key; a fresh context
		// finds no converter and falls back to "7".
		ConverterManager.getInstance().register(Integer.class, context, value -> "#" + value);
		assertEquals("#7", field.convertElementToString(7, context));
		assertEquals("7", field.convertElementToString(7, new ConverterContext()));
		// A null element becomes the empty string.
		assertEquals("", field.convertElementToString(null, context));
	}

	@Test
	void rowModelDelegatesToItsRows() {
		RowTableModel<String> model = new RowTableModel<String>() {
			@Override
			public int getColumnCount() {
				return 1;
			}
		};
		String[] cell = { "a" };
		ITableRow<String> row = new ITableRow<String>() {
			public Object getValueAt(int columnIndex) {
				return cell[0];
			}

			public void setValueAt(Object value, int columnIndex) {
				cell[0] = (String) value;
			}

			public boolean isCellEditable(int columnIndex) {
				return columnIndex == 0;
			}
		};
		List<Integer> events = new ArrayList<>();
		model.addTableModelListener(e -> events.add(e.getType()));
		model.add(row);
		model.setValueAt("b", 0, 0);
		assertEquals("b", model.getValueAt(0, 0));
		assertTrue(model.isCellEditable(0, 0));
		// Removing index -1 fires no event, as the event list below shows.
		model.remove(-1);
		model.remove(row);
		assertEquals(0, model.getRowCount());
		// Add, set and remove each fire one event: insert, update, delete.
		assertEquals(List.of(TableModelEvent.INSERT, TableModelEvent.UPDATE, TableModelEvent.DELETE), events);
	}

	@Test
	void workerReportsResultAndCause() throws Exception {
		List<String> events = new ArrayList<>();
		WorkerObjectListener<String, String> listener = new WorkerObjectListener<String, String>() {
			public void error(Exception e, String message) {
				events.add("error:" + message);
			}

			public void done(String object) {
				events.add("done:" + object);
			}

			public void processing(String chunk) {
				events.add("chunk:" + chunk);
			}
		};
		// Waits for two events, the chunk and then done, before the failing run starts, so the
		// order in the list is fixed.
		runWorker(listener, false, events, 2);
		runWorker(listener, true, events, 4);
		new AbstractObjectWorker<String, String>(listener) {
			@Override
			protected String doInBackground() {
				return "never";
			}
		}.cancel(true);
		// Polls for up to five seconds until all five events have arrived.
		for (int i = 0; i < 50 && events.size() < 5; i++) {
			Thread.sleep(100);
		}
		// A failure reports the exception's own message, "broken"; cancellation reports "Cannot
		// process.".
		assertEquals(List.of("chunk:half", "done:ok", "chunk:half", "error:broken", "error:Cannot process."), events);
	}

	private void runWorker(WorkerObjectListener<String, String> listener, boolean fail, List<String> events, int count) throws Exception {
		AbstractObjectWorker<String, String> worker = new AbstractObjectWorker<String, String>(listener) {
			@Override
			protected String doInBackground() throws Exception {
				publish("half");
				Thread.sleep(100);
				if (fail) {
					throw new IllegalStateException("broken");
				}
				return "ok";
			}
		};
		worker.execute();
		// Polls every 100 ms, for at most five seconds, until the listener has seen count events.
		for (int i = 0; i < 50 && events.size() < count; i++) {
			Thread.sleep(100);
		}
	}
}
