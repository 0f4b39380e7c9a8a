package pl.kl.tools.quicktools.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

import pl.kl.tools.quicktools.gui.grid.QuickFilterField;
import pl.kl.tools.quicktools.gui.table.QuickTableModel;
import pl.kl.tools.quicktools.gui.worker.AbstractObjectWorker;
import pl.kl.tools.quicktools.gui.worker.WorkerObjectListener;

class GUIUtilsTest {

	@Test
	void fontScalingAndKeys() {
		assertTrue(GUIUtils.createMonoFont().canDisplay('ż'));
		assertEquals(15, GUIUtils.createMonoFont().getSize());
		BufferedImage scaled = GUIUtils.progressiveScaling(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), 500);
		assertEquals(500, scaled.getWidth());
		assertEquals(375, scaled.getHeight());
		KeyStroke ks = GUIUtils.installAction(new JPanel(), null, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK, "X");
		assertEquals("ctrl S", GUIUtils.getAccelerator(ks));
	}

	@Test
	void tableModelSharesTheGivenList() {
		QuickTableModel<String> model = new QuickTableModel<String>() {
			@Override
			protected Object getValueAt(String data, int columnIndex) {
				return data.toUpperCase();
			}
		};
		List<String> list = new ArrayList<>(List.of("a", "c"));
		model.setData(list);
		model.addData("b", 1);
		model.addData("d");
		assertEquals(List.of("a", "b", "c", "d"), list);
		assertEquals("B", model.getValueAt(1, 0));
		model.setValueAt("x", 1, 0);
		assertEquals("b", list.get(1));
		model.removeData("a");
		assertEquals(3, model.getRowCount());
		assertEquals(String.class, model.getColumnClass(0));
	}

	@Test
	void filterPatternIsLiteral() {
		QuickFilterField field = new QuickFilterField() {
			{
				prepareGUI();
			}

			@Override
			protected void applyFilter() {
			}
		};
		field.setIgnoreCase(false);
		assertEquals("", field.convertElementToString(null, null));
		assertTrue(field.compilePattern().matcher("anything").matches());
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
		runWorker(listener, false, events, 2);
		runWorker(listener, true, events, 4);
		assertEquals(List.of("chunk:half", "done:ok", "chunk:half", "error:broken"), events);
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
		for (int i = 0; i < 50 && events.size() < count; i++) {
			Thread.sleep(100);
		}
	}
}
