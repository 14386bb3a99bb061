package com.lannelor.activity.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import messages.MapIntToString;
import messages.tags.FixTags;

import pdf.PdfChartReply;
import pdf.PdfPerformanceReply;
import pdf.PdfPerformanceScannerType;

/**
 * Probability Lab: NRTH typed on its contract screen brings the expiries of NRTH's options from the stand-in trading
 * server; Next with the first one opens the chart, which gets the market's probability distribution of NRTH's price
 * at that expiry, one bar per strike step. The chart dragged makes the user's forecast, and Next lists the
 * strategies for it (the stand-in's "PS"), each with a number for its expected profit; the first, opened, charts its
 * profit at expiry (the stand-in's "PP"). The contract screen's help shows the intro, whose pages flip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the opened strategy's chart drawn as on a device
public class PdfContractActivityTest {

	@Test
	public void chartOfNrth() throws Exception {
		AppStart.runLoggedIn(1000, PdfContractActivityTest::chart);
	}

	private static void chart() throws Exception {
		PdfContractActivity contract = Robolectric.buildActivity(PdfContractActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PdfContractActivity.class)).setup().visible().get();
		((EditText) contract.findViewById(R.id.symbol)).setText("NRTH");
		contract.findViewById(R.id.next_btn).performClick();
		Spinner dates = contract.findViewById(R.id.date);
		AppStart.waitUntil(() -> dates.getCount() == 3, "NRTH's three expiries");
		contract.findViewById(R.id.next_btn).performClick();
		Intent intent = shadowOf(contract).getNextStartedActivity();
		assertEquals(PdfChartActivity.class.getName(), intent.getComponent().getClassName());
		PdfChartActivity chartScreen = Robolectric.buildActivity(PdfChartActivity.class, intent).setup().visible().get();
		AppStart.waitUntil(() -> APdfManager.instance().chartData() != null, "market distribution");
		PdfChartReply chart = APdfManager.instance().chartData();
		assertEquals("NRTH", chart.symbol());
		assertEquals(2.5, chart.strikeWidth(), 0);
		// a bar a strike step, over four standard deviations each side (at least one step, however near the expiry)
		assertTrue(chart.probabilities(), chart.probabilities().split(" ").length >= 3);

		// the chart dragged to the right makes the user's forecast, whose strategies Next lists, each with its expected profit
		View area = chartScreen.findViewById(R.id.pdf_chart_area);
		area.draw(new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		float x = area.getWidth() / 2f, y = area.getHeight() * 0.75f;
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int dx = 0; dx <= area.getWidth() / 5; dx += 10) {
			area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		}
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + area.getWidth() / 5f, y, 0));
		AppStart.waitUntil(PdfChartSubscription::hasUserUpdate, "the user's forecast");
		chartScreen.findViewById(R.id.header_to_right_of_label).performClick();
		PdfStrategiesActivity strategies = Robolectric.buildActivity(PdfStrategiesActivity.class, AppStart.nextStarted(chartScreen))
				.setup().visible().get();
		ListView list = strategies.findViewById(R.id.pdf_strategies_list);
		AppStart.waitUntil(() -> list.getChildCount() > 0, "strategies");
		String profit = ((TextView) list.getChildAt(0).findViewById(R.id.expected_profit)).getText().toString();
		assertFalse(profit, Double.isNaN(Double.parseDouble(profit)));
		// the first strategy, opened, charts its profit at expiry: the line drawn green where it gains, red where it
		// loses, in place of the (white) loading text
		AppStart.waitUntil(() -> drawsLine(list.getChildAt(0).findViewById(R.id.chart)), "the first strategy's chart");

		// the help opens the intro, whose pages (placeholder art) flip
		contract.findViewById(R.id.help).performClick();
		Intent help = shadowOf(contract).getNextStartedActivity();
		PdfIntroActivity intro = Robolectric.buildActivity(PdfIntroActivity.class, help).setup().visible().get();
		ShadowLooper.idleMainLooper();
		ViewFlipper pages = intro.findViewById(R.id.swipe_ads);
		assertEquals(3, pages.getChildCount());
		intro.showNextPage();
		assertEquals(1, pages.getDisplayedChild());
	}

	/** A profit reply with no point, or with a point whose profit doesn't parse, still draws its chart (Mend PdfPerformanceChart.java). */
	@Test
	public void chartOfReplyWithoutLine() {
		for (String points : new String[] {"", "10#95|12#n/a"}) {
			MapIntToString reply = new MapIntToString();
			reply.putFixValue(FixTags.PDF_SCANNER_TYPE.fixId(), PdfPerformanceScannerType.PNL.code());
			reply.putFixValue(FixTags.PDF_ROW_CONTENT.fixId(), points);
			assertEquals(300, PdfPerformanceChart.paintChart(300, 200, new PdfPerformanceReply(reply)).getWidth());
		}
	}

	/** Whether the chart that the view shows holds the profit line's green or red */
	private static boolean drawsLine(View chart) {
		Bitmap shown = chart.getBackground() == null ? null : ((BitmapDrawable) chart.getBackground()).getBitmap();
		for (int i = 0; shown != null && i < shown.getWidth() * shown.getHeight(); i++) {
			int pixel = shown.getPixel(i % shown.getWidth(), i / shown.getWidth());
			if (pixel == PdfPerformanceChart.LINE_GREEN || pixel == PdfPerformanceChart.LINE_RED) return true;
		}
		return false;
	}
}
