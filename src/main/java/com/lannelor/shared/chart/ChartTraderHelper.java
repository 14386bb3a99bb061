package com.lannelor.shared.chart;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import control.Side;

import java.util.ArrayList;
import java.util.List;

import orders.OrderDataRecord;

/**
 * What a chart screen does when a chart trader line is released: the buy/sell bubble of the side-agnostic line
 * starts a new order at the line price, an order line opens its order (with the dragged price, if moved), and a
 * group of orders offers its orders to choose from at the touch point.
 */
public class ChartTraderHelper {

    public interface ILineSelectHelper {
        Context context();

        void openOrderEditActivity(Double price, OrderDataRecord orderRecord, Long orderId, Side sideForNewOrder);
    }

    public static void onChartLineSelected(ILineSelectHelper helper, ChartTraderLine line, MotionEvent event, ChartView chartView) {
        ChartTraderLine.SelectedButton button = line.highlightedBtn();
        if (button != null) {
            Side side = button == ChartTraderLine.SelectedButton.BUY ? Side.BUY_SIDE : Side.SELL_SIDE;
            helper.openOrderEditActivity(line.getPriceOrChanged(), null, line.orderId(), side);
        } else if (line instanceof ChartTraderLine.GroupedChartTraderLine) {
            chooseGroupedLine(helper, ((ChartTraderLine.GroupedChartTraderLine) line).lines(), event, chartView);
        } else if (line.orderRecord() != null) {
            helper.openOrderEditActivity(line.changedPrice(), line.orderRecord(), line.orderId(), null);
        }
    }

    public static void chooseGroupedLine(final ILineSelectHelper helper, final List<ChartTraderLine> lines, MotionEvent event, ChartView chartView) {
        List<String> descriptions = new ArrayList<>();
        for (ChartTraderLine l : lines) {
            descriptions.add(l.description() + " " + l.m_priceStr);
        }
        final ListPopupWindow popup = new ListPopupWindow(helper.context());
        popup.setAdapter(new ArrayAdapter<>(helper.context(), android.R.layout.simple_list_item_1, descriptions));
        popup.setAnchorView(chartView);
        // The list drops down from the anchor's bottom, so the offsets move it to the touch point.
        popup.setHorizontalOffset((int) event.getX());
        popup.setVerticalOffset((int) event.getY() - chartView.getHeight());
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            onChartLineSelected(helper, lines.get(position), event, chartView);
        });
        popup.show();
    }
}
