package ru.zenrenix.www;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button as high as it is wide: the side is the smaller of the two measured sizes, so the
 * maximum height (setMaxHeight) also limits the width. The talk button of the Zello screen.
 */
public class SquareButton extends Button {

  public SquareButton(Context context) {
      super(context);
  }

  public SquareButton(Context context, AttributeSet attrs) {
      super(context, attrs);
  }

  public SquareButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // The smaller measured side wins, e.g. 300 x 200 gives a 200 x 200 button; it is then
      // measured again at that size.
      int side = MeasureSpec.makeMeasureSpec(Math.min(getMeasuredWidth(), getMeasuredHeight()), MeasureSpec.EXACTLY);
      // measured again at the square's size, so the text is laid out for it
      super.onMeasure(side, side);
  }
}
