/*
 * Lays out ParkButtons as a paged grid inside a given TableRow. Each ViewFlipper page is a
 * vertical LinearLayout of TableRows, with colCount buttons per row and rowCount rows per page.
 * Callers construct it, call startAdding, add each button with addButton, then call finishAdding.
 * finishAdding pads the last page, returns to the previously shown page and adds a page counter.
 * Horizontal flings on the container or on any button go to one shared GestureDetector, which
 * flips pages and refreshes the counter.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ru.zenrenix.www.utils.Logger;

/**
 * Перелистывающийся список
 */
public class FlipList {
	private Context m_context;
	// Список
	private LinearLayout m_list;
	// Страница
	private LinearLayout m_currenPage = null;
	// строка
	private TableRow m_currentRow = null;

	private GestureDetector m_gestureDetector;
	private int m_rowCount;
	private int m_colCount;
	private TextView pageCounter;
	private ViewFlipper viewFlipper;

	// количество добавленных кнопок
	private int m_btnCount = 0;
	/**
	 * Index of the page shown before the last rebuild; finishAdding steps back to it so a refill
	 * keeps the user's place.
	 */
	private int lastPage = 0;

	class FlipGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling that drifts more than 250 px vertically is not treated as a page swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// Example: the finger moves from x=400 to x=200 faster than 200 px/s, giving a
				// distance of 200, which is more than 120, so the next page is shown.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // right
																													// to
																													// left
																													// swipe
					showNext();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left
																															// to
																															// right
																															// swipe
					showPrev();
				}
			} catch (Exception e) {
				Logger.error(e);
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on the down event lets the container's touch listener claim the
			// gesture, so it keeps receiving the move and up events that a fling needs.
			return true;
		}
	}

	private void showNext() {
		if (viewFlipper != null) {
			// Paging stops at the last page and does not wrap around.
			if (viewFlipper.getDisplayedChild() + 1 < viewFlipper.getChildCount()) {
				viewFlipper.setInAnimation(m_context, R.anim.slide_in_right);
				viewFlipper.setOutAnimation(m_context, R.anim.slide_out_left);
				viewFlipper.showNext();
				updatePageCounter();
			}
		}

	}

	private void showPrev() {
		if (viewFlipper != null) {
			if (viewFlipper.getDisplayedChild() - 1 >= 0) {
				viewFlipper.setInAnimation(m_context, R.anim.slide_in_left);
				viewFlipper.setOutAnimation(m_context, R.anim.slide_out_right);
				viewFlipper.showPrevious();
				updatePageCounter();
			}
		}

	}

	/**
	 * Добавляет страницу(Новый список кнопок)
	 */
	private void addPage() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		m_currenPage = new LinearLayout(m_context);
		m_currenPage.setOrientation(LinearLayout.VERTICAL);
		// This becomes the current page, and later rows are added to it.
		viewFlipper.addView(m_currenPage, lp);
	}

	/**
	 * Добавляет строку кнопок
	 */
	private void addRow() {
		// No row can be added before a page exists.
		if (m_currenPage == null)
			return;

		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
		// Weight 1 makes all rows on a page share its height equally.
		lp.weight = 1;
		// растояние между строк кнопок
		int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				m_context.getResources().getDisplayMetrics());
		lp.topMargin = topMargin;
		lp.bottomMargin = topMargin;

		m_currentRow = new TableRow(m_context);
		m_currenPage.addView(m_currentRow, lp);
	}

	/**
	 * Добавляет кнопку
	 */
	public void addButton(ParkButton pb) {
		// Расчитываем страницу
		if ((m_btnCount == 0) || (m_btnCount % (m_rowCount * m_colCount) == 0)) {
			// A new page starts every rowCount*colCount buttons. For example, with 2 rows of 3,
			// pages start at buttons 0, 6, 12, and rows start at 0, 3, 6, 9.
			addPage();
		}

		// Расчитываем строку
		if ((m_btnCount == 0) || (m_btnCount % m_colCount == 0)) {
			addRow();
		}

		// The detector sees the button's touches, and returning false leaves the button's own
		// touch handling in place.
		pb.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_gestureDetector.onTouchEvent(event);
				return false;
			}

		});

		// Добавляем кнопку
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
		lp.weight = 1;
		// растояние между кнопок в строке
		int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, m_context.getResources()
				.getDisplayMetrics());
		lp.rightMargin = rightMargin;
		lp.leftMargin = rightMargin;
		// A row always exists here, because the first button in each row creates it above.
		m_currentRow.addView(pb, lp);

		// Счетчик увеличиваем
		m_btnCount++;
	}

	public void finishAdding() {
		// Example: 3 rows of 4 with 14 buttons gives rest 2, so emptyRows is 3. The partial row
		// then takes 2 invisible buttons and leaves 2 empty rows, so the last page has the same
		// shape as the full pages.
		int restButtons = m_btnCount % (m_rowCount * m_colCount);
		if (restButtons != 0) {
			int emptyRows = m_rowCount - (restButtons / m_colCount);
			int emptyBtnInRow = restButtons % m_colCount;
			if (emptyBtnInRow != 0) {
				emptyRows--;
				int rest = m_colCount - (restButtons % m_colCount);
				for (int i = 0; i < rest; i++) {
					ParkButton pb = new ParkButton(m_context);
					pb.setVisibility(View.INVISIBLE);
					addButton(pb);
				}
			}
			for (int i = 0; i < emptyRows; i++) // Пустые строки
				addRow();
		}

		// Отображаем нужный экран
		while ((viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) && (lastPage != viewFlipper.getDisplayedChild())) {
			// Steps forward toward lastPage and stops at the last page if the new list has fewer
			// pages.
			viewFlipper.showNext();
		}

		// A new counter is added on each pass; startAdding clears the old one with removeAllViews.
		pageCounter = new TextView(m_context);
		m_list.addView(pageCounter, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

		pageCounter.setGravity(Gravity.RIGHT);
		pageCounter.setPadding(pageCounter.getPaddingLeft(), pageCounter.getPaddingTop(), 5, pageCounter.getPaddingBottom());

		updatePageCounter();
	}

	private void updatePageCounter() {
		if (pageCounter == null)
			return;
		// Shows the 1-based page number and the total, for example "…2/3".
		pageCounter.setText(m_context.getString(R.string.s_page) + (viewFlipper.getDisplayedChild() + 1) + "/"
				+ viewFlipper.getChildCount());
	}

	public void startAdding() {

		// The old flipper's page is remembered before it is replaced below.
		if (viewFlipper != null)
			lastPage = viewFlipper.getDisplayedChild();

		TableRow row = new TableRow(m_context);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
		lp.weight = 10;

		viewFlipper = new ViewFlipper(m_context);
		row.addView(viewFlipper, lp);

		// Removes the previous flipper and page counter from the list.
		m_list.removeAllViews();
		m_list.addView(row, lp);

		// Resetting these makes the first addButton open a new page and a new row.
		m_currenPage = null;
		m_currentRow = null;
		m_btnCount = 0;
	}

	/**
	 * @param pContext
	 *            Контекст
	 * @param destList
	 *            Контрол в который добавить
	 * @param rowCount
	 *            Количество строк
	 * @param colCount
	 *            Количество кнопок в строке
	 */
	public FlipList(Context pContext, TableRow destList, boolean add, int rowCount, int colCount) {
		m_context = pContext;
		m_colCount = colCount;
		m_rowCount = rowCount;

		// The target row is emptied, so it holds only this list.
		destList.removeAllViews();

		// Создаем список
		// добавляем лэйаут
		m_list = new LinearLayout(m_context);
		m_list.setOrientation(LinearLayout.VERTICAL);
		destList.addView(m_list, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

		// This detector is shared by the container listener and every button listener.
		m_gestureDetector = new GestureDetector(new FlipGestureListener());
		destList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return m_gestureDetector.onTouchEvent(event);
			}
		});
	}
}
