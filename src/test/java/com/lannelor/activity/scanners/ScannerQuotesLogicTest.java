package com.lannelor.activity.scanners;

import static org.junit.Assert.assertTrue;

import amc.scanner.IScannerQuoteTableModel;
import amc.scanner.ScannerQuotesLogic;
import amc.table.BaseRowTableModel;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scanner.ScannerContent;

/**
 * A scan's rows (top % gainers, from the stand-in trading server) stay in the table even when the reply comes before
 * the subscribing thread has queued its own UI task, as when that thread is held up right after sending the request.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerQuotesLogicTest {

	@Test
	public void aQuickReplyStaysShown() throws Exception {
		AppStart.runLoggedIn(1000, ScannerQuotesLogicTest::scan);
	}

	private static void scan() throws Exception {
		BaseTableModel table = new BaseTableModel((IBaseTableModelAdapter) Proxy.newProxyInstance(ScannerQuotesLogicTest.class.getClassLoader(),
				new Class<?>[] {IBaseTableModelAdapter.class}, (p, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null));
		List<Runnable> uiTasks = new CopyOnWriteArrayList<>();
		Thread subscriber = Thread.currentThread();
		ScannerQuotesLogic logic = new ScannerQuotesLogic(new IScannerQuoteTableModel() {
			@Override public void runInUIThread(Runnable task) {
				// the subscribing thread's task is queued late: after the reply's, if one comes within 2 s
				for (int i = 0; Thread.currentThread() == subscriber && uiTasks.isEmpty() && i < 200; i++) {
					sleep();
				}
				uiTasks.add(task);
			}
			@Override public void requestFail(String[] errorMessages) { }
			@Override public void updateHeaders() { }
			@Override public BaseRowTableModel tableModel() { return table; }
			@Override public ScannerContent scannerContent() { return new ScannerContent("Top % Gainers", "STK", "TOP_PERC_GAIN", "STK.US", new ArrayList()); }
			@Override public String blob() { return null; }
		});
		logic.subscribeData();
		AppStart.waitUntil(() -> uiTasks.size() >= 2, "scan reply");
		uiTasks.forEach(Runnable::run);
		assertTrue(table.rows().size() > 0);
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
