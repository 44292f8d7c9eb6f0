/*
 * Drives RulerView and the DatePicker dialog with synthetic touch sequences and reads their values
 * back. Both tests send gestures through drag. The picker test uses collect to find its wheels and
 * buttons in the dialog window, which only works after show and after the main looper has been
 * idled so layout has run.
 */
package com.alberia.hs.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.alberia.hs.R;
import com.alberia.hs.view.datepicker.DatePicker;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The food dialogs' ruler (jobs: food amount) and the birthday / report date picker. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * Sends a down, two moves and an up, all stamped with the same time and dispatched in one pass,
   * so the drag arrives in two steps.
   */
  private static void drag(View view, float x0, float y0, float x1, float y1) {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
  }

  @Test public void rulerDragMovesByWholeUnitsInsideTheRange() {
    RulerView ruler = new RulerView(activity);
    FrameLayout parent = new FrameLayout(activity);
    parent.addView(ruler);
    final List<Float> told = new ArrayList<>();
    // The value starts at 1, so dragging left by five graduations of 8 dp each, scaled to pixels
    // by the density, lands on 6.
    ruler.initViewParam(0, 100, 10);
    ruler.setValue(1);
    ruler.setValueChangeListener(new RulerView.OnValueChangeListener() {
      @Override public void onValueChange(float value) { told.add(value); }
    });
    float space = 8 * activity.getResources().getDisplayMetrics().density;
    drag(ruler, 300, 10, 300 - 5 * space, 10); // left by five graduations
    assertEquals(6, ruler.getValue());
    assertEquals(6f, told.get(told.size() - 1), 0f);
    // Twenty graduations right would give 6 − 20 = −14, which stops at the range start 0.
    drag(ruler, 300, 10, 300 + 20 * space, 10); // far right: stops at the minimum
    assertEquals(0, ruler.getValue());
  }

  /**
   * Walks depth-first, including the root, in child order; the picker test relies on this order
   * putting the year wheel before the month wheel.
   */
  private static void collect(View view, Class<?> type, List<View> out) {
    if (type.isInstance(view)) out.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
    }
  }

  @Test public void datePickerKeepsDaysInsideMonthAndRange() {
    final String[] picked = new String[3];
    DatePicker picker = new DatePicker(activity);
    picker.setRangeStart(2019, 1, 1);
    picker.setRangeEnd(2021, 6, 15);
    picker.setSelectedItem(2020, 1, 31);
    picker.setResetWhileWheel(false);
    picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
      @Override public void onDatePicked(String year, String month, String day) {
        picked[0] = year; picked[1] = month; picked[2] = day;
      }
    });
    picker.show();
    shadowOf(Looper.getMainLooper()).idle();
    List<View> wheels = new ArrayList<>();
    collect(picker.getWindow().getDecorView(), PickerView.class, wheels);
    View year = wheels.get(0), month = wheels.get(1);
    // Assumes five visible rows, so 2.5 rows is the centre; moving the touch 0.7 rows up advances
    // a wheel by one item.
    float row = month.getHeight() / 5f;
    // January 31 moves to February, and 2020 is a leap year, so the day is clamped to 29.
    drag(month, 10, 2.5f * row, 10, 1.8f * row); // up one row: February
    assertEquals("2020-02-29", picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
    // 2021 keeps February but gives it 28 days, which lies inside the range ending 2021-06-15.
    drag(year, 10, 2.5f * row, 10, 1.8f * row); // 2021: February has 28 days
    List<View> texts = new ArrayList<>();
    collect(picker.getWindow().getDecorView(), TextView.class, texts);
    for (View t : texts) {
      // Clicks the TextView labelled confirm_label, which hands the selection to the listener as
      // zero-padded strings.
      if (activity.getString(R.string.confirm_label).contentEquals(((TextView) t).getText())) t.performClick();
    }
    assertEquals("2021-02-28", picked[0] + "-" + picked[1] + "-" + picked[2]);
  }
}
