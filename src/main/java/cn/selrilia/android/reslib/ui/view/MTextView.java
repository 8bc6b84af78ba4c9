/*
 * Parses html with a TagHandler that records where each opening custom tag sat in the output. On
 * the matching close tag, it styles that range using the caller's LTagHandler list. find matches
 * tag names case-insensitively and returns the first match, and rend applies the color, the size
 * and an optional click span. LinkMovementMethod is set so the click spans receive taps.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.xml.sax.XMLReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import cn.selrilia.android.reslib.persist.LTagHandler;

/**
 * 显示 html 文字, 其中的自定义标签 (如 &lt;homepage&gt;, &lt;reply&gt;, &lt;time&gt;, &lt;delete&gt;) 按同名的
 * LTagHandler 着色 (颜色资源), 设字号 (尺寸资源), 有监听时可点击.
 */
public class MTextView extends TextView {

	public interface OnLClickListener {
		void setOnLClickListener();
	}

	public MTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMTextView(final Context context, String html, final ArrayList<LTagHandler> tags) {
		setMovementMethod(LinkMovementMethod.getInstance());
		setText(Html.fromHtml(html, null, new Html.TagHandler() {

			// Each tag name has its own stack of start offsets, so nested tags with the same name
			// close against their own openings. The map belongs to the handler, so each
			// setMTextView call gets a fresh one.
			private Map<String, LinkedList<Integer>> starts = new HashMap<String, LinkedList<Integer>>();

			@Override
			public void handleTag(boolean opening, String tag, Editable output, XMLReader reader) {
				LTagHandler handler = find(tags, tag);
				if (handler == null) {
					return;
				}
				LinkedList<Integer> stack = starts.get(handler.getTagStr());
				if (stack == null) {
					stack = new LinkedList<Integer>();
					starts.put(handler.getTagStr(), stack);
				}
				if (opening) {
					stack.push(output.length());
				} else if (!stack.isEmpty()) {
					// Example: for <reply>abc</reply> after 5 characters of output, the opening
					// tag pushes 5, the close sees length 8, and the range 5..8 is styled.
					int start = stack.pop();
					int end = output.length();
					if (start < end) {
						rend(context, handler, output, start, end);
					}
				}
			}
		}));
	}

	private static LTagHandler find(ArrayList<LTagHandler> tags, String tag) {
		if (tags != null) {
			for (LTagHandler handler : tags) {
				if (handler.getTagStr().equalsIgnoreCase(tag)) {
					return handler;
				}
			}
		}
		return null;
	}

	private static void rend(Context context, LTagHandler handler, Editable output, int start, int end) {
		final int color = ContextCompat.getColor(context, handler.getColor());
		int size = context.getResources().getDimensionPixelSize(handler.getSize());
		// EXCLUSIVE_EXCLUSIVE keeps each span from growing when text is later inserted at either
		// edge.
		output.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		output.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		final OnLClickListener listener = handler.getOnLClickListener();
		if (listener != null) {
			output.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					listener.setOnLClickListener();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					// Draws the link in the tag's color with no underline, replacing the default
					// link look.
					ds.setColor(color);
					ds.setUnderlineText(false);
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

}
