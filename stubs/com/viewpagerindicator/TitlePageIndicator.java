// Stand-in for ViewPagerIndicator (not available for androidx here): a small view showing the pager's page titles.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws the bound ViewPager's page titles sliding with the scroll offset, with a centred
 * underline, and passes page events on to an optional listener; unlike the library view it takes
 * no touch input, so tapping titles never changes page.
 */
public class TitlePageIndicator extends View implements PageIndicator {
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage = 0;
	private float pageOffset = 0f;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float padding;
	private final float lineHeight;

	public TitlePageIndicator(Context context) {
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		// Styling ignores these attrs, unlike the library, which reads colours and sizes from
		// them.
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		padding = 8 * density;
		lineHeight = 3 * density;
		int color = 0xFF888888;
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
			color = value.resourceId != 0 ? getResources().getColor(value.resourceId, context.getTheme()) : value.data;
		}
		textPaint.setColor(color);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
				getResources().getDisplayMetrics()));
		linePaint.setColor(color);
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		// No adapter check, unlike the library, which throws IllegalStateException for an
		// adapterless pager.
		viewPager = view;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		pageOffset = 0f;
		invalidate();
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("No ViewPager set.");
		}
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (pageOffset == 0f) {
			currentPage = position;
			invalidate();
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
			currentPage = viewPager.getCurrentItem();
			pageOffset = 0f;
			invalidate();
		}
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		int wanted = (int) Math.ceil(fm.descent - fm.ascent + 2 * padding + lineHeight)
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(wanted, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null) {
			return;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		int width = getWidth();
		float spacing = width / 2f;
		float center = width / 2f;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float baseline = getPaddingTop() + padding - fm.ascent;
		float position = currentPage + pageOffset;
		int selected = Math.round(position);
		for (int i = 0; i < adapter.getCount(); i++) {
			float x = center + (i - position) * spacing;
			if (x < -spacing || x > width + spacing) {
				continue;
			}
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = "";
			}
			float distance = Math.min(1f, Math.abs(i - position));
			textPaint.setAlpha((int) (255 * (1f - 0.6f * distance)));
			textPaint.setTypeface(i == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(title, 0, title.length(), x, baseline, textPaint);
		}
		float bottom = getHeight() - getPaddingBottom();
		canvas.drawRect(center - spacing / 3f, bottom - lineHeight, center + spacing / 3f, bottom, linePaint);
	}
}
