/*
 * An Html.TagHandler that turns the bullets inside an ol list into numbered items. handleTag sends
 * opening and closing li and ol tags, in any letter case, to four hooks. The concrete subclass
 * marks where an ol opens with an empty OrderedList span. When the list closes, it replaces the
 * list's BulletSpans with SequenceSpans numbered from 1, and its li hooks do nothing.
 */
package com.lannelor.shared.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;

import androidx.annotation.NonNull;

import com.lannelor.shared.R;

import org.xml.sax.XMLReader;

public abstract class OrderedListTagHandler implements Html.TagHandler {

    // Marker span for the start of an ordered list
    public static class OrderedList {
    }

    /**
     * Indent in pixels, passed to each SequenceSpan. The float constructor truncates it.
     */
    public final int m_indent;

    @NonNull
    public static OrderedListTagHandler create(Activity a) {
        int indent = a.getResources().getDimensionPixelSize(R.dimen.ordered_list_intend);
        return new OrderedListTagHandlerApi24(indent);
    }

    public OrderedListTagHandler(float indent) {
        m_indent = (int) indent;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) {
            handleStartTag(tag, output);
        } else {
            handleEndTag(tag, output);
        }
    }

    public final void handleStartTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li")) {
            startListItem(output);
        } else if (tag.equalsIgnoreCase("ol")) {
            startOrderedList(output);
        }
    }

    public final void handleEndTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li")) {
            endListItem(output);
        } else if (tag.equalsIgnoreCase("ol")) {
            endOrderedList(output);
        }
    }

    public abstract void startOrderedList(Editable output);

    public abstract void endOrderedList(Editable output);

    public abstract void startListItem(Editable output);

    public abstract void endListItem(Editable output);

    /**
     * Returns the last entry that getSpans gives for the kind, or null when the text has none.
     */
    public static Object getLast(Spanned text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        return (objs.length == 0) ? null : objs[objs.length - 1];
    }

    public static void start(Editable text, Object mark) {
        int len = text.length();
        // A zero-length span at the current end of the text records where the list began.
        text.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
    }

    public static class OrderedListTagHandlerApi24 extends OrderedListTagHandler {

        public OrderedListTagHandlerApi24(int indent) {
            super(indent);
        }

        @Override
        public void startOrderedList(Editable output) {
            start(output, new OrderedList());
        }

        @Override
        public void endOrderedList(Editable output) {
            Object obj = getLast(output, OrderedList.class);
            // A closing ol with no open mark is ignored.
            if (obj == null) {
                return;
            }
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);

            BulletSpan[] bullets = output.getSpans(0, output.length(), BulletSpan.class);
            int index;
            // Walks back to the first bullet that starts before the mark. Every bullet after that
            // array position counts as this list's item. For example, with the mark at 10 and
            // bullets starting at 0, 12 and 20, index stops at 0, and the bullets at 12 and 20
            // become 1 and 2.
            for (index = bullets.length - 1; index >= 0; --index) {
                if (output.getSpanStart(bullets[index]) < where) {
                    break;
                }
            }

            // start with 1 as indexes start from 1 for ordered lists
            int number = 1;

            for (int i = index + 1; i < bullets.length; ++i, ++number) {
                BulletSpan span = bullets[i];
                int s = output.getSpanStart(span);
                int e = output.getSpanEnd(span);
                // The bullet is removed so the item is numbered over the same range instead of
                // being both bulleted and numbered.
                output.removeSpan(span);
                SequenceSpan sequenceSpan = new SequenceSpan(m_indent);
                sequenceSpan.setNumber(number);
                output.setSpan(sequenceSpan, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        public void startListItem(Editable output) {

        }

        @Override
        public void endListItem(Editable output) {

        }
    }
}
