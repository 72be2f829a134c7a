/*
 * Extends the base chart view with user-placed stickers, a glyph list and an indicator manager,
 * and brings them into hit testing, touch handling, reset and JSON save/load. A press first goes
 * through preHandleTouchEvent, which hit-tests sticker handles. If a handle is hit, or
 * letTheUserGlueSticker armed a new sticker, fStickerInfo holds the edit and
 * handleTouchStickerEvent consumes each event until release clears it. The fStickerMidPoint,
 * fStickerFirstPoint and fStickerSecondPoint fields carry the press value and the original corners
 * from the press to later moves. The sticker and glyph lists are registered in fCustomObjects at
 * construction, but the pending sticker is registered only while a new one is being drawn.
 */
package com.welrorel.stockchartpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welrorel.stockchart.AbstractFactory;
import com.welrorel.stockchart.Area;
import com.welrorel.stockchart.Plot;
import com.welrorel.stockchart.SeriesPaintInfo;
import com.welrorel.stockchart.StockChartView;
import com.welrorel.stockchart.utils.MiscUtils;
import com.welrorel.stockchart.utils.PointD;
import com.welrorel.stockchart.utils.Reflection;
import com.welrorel.stockchartpro.indicators.IndicatorManager;
import com.welrorel.stockchartpro.stickers.AbstractSticker;
import com.welrorel.stockchartpro.stickers.StickerList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockChartViewPro extends StockChartView {
  /**
   * A new, user-made sticker has been added. [Arg1: Sticker]
   */
  public static final int EVENT_STICKER_ADDED = 10001;

  /**
   * Pass this to {@link #getHitTestInfo(HitTestInfo, int, int, int, int)} if you want to check for
   * stickers.
   */
  public static final int HIT_TEST_STICKERS = 1 << 1;

  /**
   * Keys under which the sticker list, the sticker being drawn and the glyph list are stored in
   * the base class's fCustomObjects map.
   */
  public static final int OBJECT_STICKER_LIST = StockChartView.newObjectID();
  public static final int OBJECT_STICKER_INFO = StockChartView.newObjectID();
  public static final int OBJECT_GLYPH_LIST = StockChartView.newObjectID();

  private final GlyphList fGlyphs;
  /**
   * Non-null while a sticker is being drawn or edited; while it is set, every touch event goes to
   * handleTouchStickerEvent instead of the base handler.
   */
  private StickerInfo fStickerInfo;
  private final StickerList fStickers;
  /**
   * Middle-point drag state captured on press: the value under the finger and both sticker
   * corners. Each move offsets the original corners, so small increments do not build up.
   */
  private final PointD fStickerMidPoint = new PointD();
  private final PointD fStickerFirstPoint = new PointD();
  private final PointD fStickerSecondPoint = new PointD();
  private final IndicatorManager fIndicatorManager;
  private final SeriesPaintInfo fInnerSeriesPaintInfo; // used only in getHitTestInfo()

  /**
   * Both constructors build the same helpers and then call init(); init must run after fStickers
   * and fGlyphs exist because it registers them.
   */
  public StockChartViewPro(final Context context) {
    super(context);
    fInnerSeriesPaintInfo = new SeriesPaintInfo();
    fStickers = new StickerList();
    fGlyphs = new GlyphList();
    fIndicatorManager = new IndicatorManager(this);
    init();
  }

  public StockChartViewPro(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StockChartViewPro(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
    super(pContext, pAttrs, pDefStyle);
    fInnerSeriesPaintInfo = new SeriesPaintInfo();
    fStickers = new StickerList();
    fGlyphs = new GlyphList();
    fIndicatorManager = new IndicatorManager(this);
    init();
  }

  /**
   * Draws the whole view into a new ARGB_8888 bitmap of the current view size; before layout the
   * width or height is 0 and Bitmap.createBitmap throws.
   */
  public Bitmap toBitmap() {
    Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    draw(c);
    return b;
  }

  /**
   * Cancels the sticker previously set by {@link #letTheUserGlueSticker(AbstractSticker)}
   * if it has not been glued (found a second point).
   */
  public void cancelSticker() {
    // The pending edit and its half-made sticker are dropped; touches go back to normal handling
    // from the next event on.
    fCustomObjects.remove(OBJECT_STICKER_INFO);
    fStickerInfo = null;
    invalidate();
  }

  //------------------------------------------------------------------------------------
  // Overrides some of the super class behavior
  //------------------------------------------------------------------------------------

  @Override
  public AbstractFactory createFactory() {
    return new ExtendedDefaultFactory();
  }

  @Override
  public void getHitTestInfo(final HitTestInfo pInfo, final int pX, final int pY,
                             final int pRadius, final int pFlags) {
    // The base hit test fills pInfo first; sticker handles are searched only when the caller asked
    // for them and the touch landed on a plot.
    super.getHitTestInfo(pInfo, pX, pY, pRadius, pFlags);

    if (HIT_TEST_STICKERS != (pFlags & HIT_TEST_STICKERS)) {
      return;
    }

    if (!(pInfo.element instanceof Plot)) {
      return;
    }

    final Plot plot = (Plot) pInfo.element;
    final Area area = plot.getArea();
    // The touch is converted to plot-relative pixels, the same space fInnerSeriesPaintInfo maps
    // sticker values into using that sticker's own axes.
    plot.getRelativePosition(pX, pY, fTempPointF);
    // Stickers are tested in list order, and each checks its mid, first and then second point. The
    // first hit wins, so a middle handle overlapping an end handle takes precedence. Each handle
    // is a square of side 2 * pRadius: with pRadius 10 and a handle at (100, 50), the box is (90,
    // 40)-(110, 60), so a touch at (105, 55) hits.
    for (AbstractSticker s : fStickers) {
      // Only stickers glued to the area under the touch are candidates.
      if (!area.getName().equals(s.getAreaName())) { continue; }
      fInnerSeriesPaintInfo.loadFrom(area.getAxis(s.getHorizontalAxis()),
                                     area.getAxis(s.getVerticalAxis()));
      double x = s.getMidX();
      double y = s.getMidY();
      fTempRectF.set(
        fInnerSeriesPaintInfo.getX(x) - pRadius,
        fInnerSeriesPaintInfo.getY(y) - pRadius,
        fInnerSeriesPaintInfo.getX(x) + pRadius,
        fInnerSeriesPaintInfo.getY(y) + pRadius);
      if (fTempRectF.contains(fTempPointF.x, fTempPointF.y)) {
        // A fresh StickerInfo carries the area and a handle marker; handleTouchStickerEvent later
        // switches on that marker.
        final StickerInfo info = new StickerInfo(area, s);
        info.stickerPoint = 404040; // middle point
        pInfo.object = info;
        break;
      }

      x = s.getX1();
      y = s.getY1();
      fTempRectF.set(
        fInnerSeriesPaintInfo.getX(x) - pRadius,
        fInnerSeriesPaintInfo.getY(y) - pRadius,
        fInnerSeriesPaintInfo.getX(x) + pRadius,
        fInnerSeriesPaintInfo.getY(y) + pRadius);
      if (fTempRectF.contains(fTempPointF.x, fTempPointF.y)) {
        final StickerInfo info = new StickerInfo(area, s);
        info.stickerPoint = 202020; // first point
        pInfo.object = info;
        break;
      }

      x = s.getX2();
      y = s.getY2();
      fTempRectF.set(
        fInnerSeriesPaintInfo.getX(x) - pRadius,
        fInnerSeriesPaintInfo.getY(y) - pRadius,
        fInnerSeriesPaintInfo.getX(x) + pRadius,
        fInnerSeriesPaintInfo.getY(y) + pRadius);
      if (fTempRectF.contains(fTempPointF.x, fTempPointF.y)) {
        final StickerInfo info = new StickerInfo(area, s);
        info.stickerPoint = 303030; // second point
        pInfo.object = info;
        break;
      }
    }
  }

  //------------------------------------------------------------------------------------
  // Public Methods
  //------------------------------------------------------------------------------------

  public IndicatorManager getIndicatorManager() {
    return fIndicatorManager;
  }

  /**
   * Returns the same list instance registered in fCustomObjects, not a copy.
   */
  public GlyphList getGlyphs() {
    return fGlyphs;
  }

  public StickerList getStickers() {
    return fStickers;
  }

  /**
   * Instructs the control to let the user "glue" a sticker to a plot.
   * The user presses inside the plot (sets the first point), moves (sets the second point)
   * and releases. On release the sticker is added if it is valid.
   *
   * You can cancel this mode by calling {@link #cancelSticker()}.
   */
  public void letTheUserGlueSticker(final AbstractSticker pSticker) {
    // Arms new-sticker mode without drawing anything. The area is looked up by the sticker's area
    // name, and the sticker's first point is set by the next press inside that area's plot.
    fStickerInfo = new StickerInfo(findAreaByName(pSticker.getAreaName()), pSticker);
  }

  @Override
  public void load(final JSONObject pJson) throws JSONException {
    // Base state loads first. "indicatorManager" is required, since getJSONObject throws
    // JSONException when it is absent. "stickers" and "glyphs" are optional, and both lists are
    // emptied either way.
    super.load(pJson);

    fIndicatorManager.fromJSONObject(pJson.getJSONObject("indicatorManager"));

    // Load the stickers
    final JSONArray jStickers = pJson.optJSONArray("stickers");
    fStickers.clear();
    if (jStickers != null) {
      for (int i = 0; i < jStickers.length(); ++i) {
        final JSONObject o = jStickers.getJSONObject(i);
        final String className = o.getString("className");
        // Each sticker is rebuilt from the class name written by save(), so that name must resolve
        // to an AbstractSticker subclass or the cast fails.
        final AbstractSticker sticker = (AbstractSticker) Reflection.newInstance(className);
        sticker.fromJSONObject(o.getJSONObject("sticker"));
        fStickers.add(sticker);
      }
    }

    // Load the glyphs
    final JSONArray jGlyphs = pJson.optJSONArray("glyphs");
    fGlyphs.clear();
    if (jGlyphs != null) {
      for (int i = 0; i < jGlyphs.length(); ++i) {
        final JSONObject jGlyph = jGlyphs.getJSONObject(i);
        final Glyph glyph = new Glyph();
        glyph.fromJSONObject(jGlyph);
        fGlyphs.add(glyph);
      }
    }
  }

  @Override
  public boolean onTouchEvent(final MotionEvent pEvent) {
    // preHandleTouchEvent runs first, so the same press that hits a sticker handle is already
    // routed to handleTouchStickerEvent.
    preHandleTouchEvent(pEvent);

    if (fStickerInfo != null) { // User is messing with a sticker
      return handleTouchStickerEvent(pEvent);
    }

    return super.onTouchEvent(pEvent);
  }

  @Override
  public void reset() {
    super.reset();
    // Beyond the base reset, only the indicator manager is cleared here.
    fIndicatorManager.clear();
  }

  @Override
  public JSONObject save() throws JSONException {
    final JSONObject saved = super.save();

    saved.put("indicatorManager", fIndicatorManager.toJSONObject());

    final JSONArray jStickers = new JSONArray();
    for (final AbstractSticker sticker : fStickers) {
      final JSONObject aSticker = new JSONObject();
      // The class name is stored beside the sticker's own JSON so load() can recreate the concrete
      // type.
      aSticker.put("className", sticker.getClass().getName());
      aSticker.put("sticker", sticker.toJSONObject());
      jStickers.put(aSticker);
    }
    final JSONArray jGlyphs = new JSONArray();
    for (final Glyph glyph : fGlyphs) {
      jGlyphs.put(glyph.toJSONObject());
    }
    saved.put("stickers", jStickers);
    saved.put("glyphs", jGlyphs);

    return saved;
  }


  //------------------------------------------------------------------------------------
  // Private Methods
  //------------------------------------------------------------------------------------

  private boolean handleTouchStickerEvent(final MotionEvent pEvent) {
    // ACTION_MASK strips the pointer-index bits, leaving only the action code.
    final int action = MotionEvent.ACTION_MASK & pEvent.getAction();
    float x = pEvent.getX();
    float y = pEvent.getY();

    final Plot plot = fStickerInfo.area.getPlot();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // A press outside the plot is ignored and the edit stays armed for a later press.
        plot.getAbsoluteBounds(fTempRectF);
        if (fTempRectF.contains(x, y)) {
          final double xValue =
            fStickerInfo.area.getValueByCoordinate(fStickerInfo.sticker.getHorizontalAxis(), x, true);
          final double yValue =
            fStickerInfo.area.getValueByCoordinate(fStickerInfo.sticker.getVerticalAxis(), y, true);
          // Any marker other than the three handle values, including 0, takes the new-sticker
          // path. Its first point is set here and it is published so it can be drawn while
          // dragged.
          switch (fStickerInfo.stickerPoint) {
            case 0: // new sticker
            default:
              fStickerInfo.sticker.setFirstPoint(xValue, yValue);
              fCustomObjects.put(OBJECT_STICKER_INFO, fStickerInfo);
              break;

            case 404040: // middle point
              // Moving the middle only records the press value and the original corners here; the
              // sticker changes on the first move.
              fStickerMidPoint.set(xValue, yValue);
              fStickerFirstPoint.set(fStickerInfo.sticker.getX1(), fStickerInfo.sticker.getY1());
              fStickerSecondPoint.set(fStickerInfo.sticker.getX2(), fStickerInfo.sticker.getY2());
              break;

            case 202020: // first point
              fStickerInfo.sticker.setFirstPoint(xValue, yValue);
              break;

            case 303030: // second point
              fStickerInfo.sticker.setSecondPoint(xValue, yValue);
              break;
          }
          invalidate();
        }
        break;

      case MotionEvent.ACTION_MOVE:
        plot.getAbsoluteBounds(fTempRectF);
        // Pointer positions outside the plot are clamped to its edges, so moved points stay inside
        // the plot.
        if (!fTempRectF.contains(x, y)) { // user tried to move sticker outside of plot
          if (x < fTempRectF.left) { x = fTempRectF.left; }
          else if (x > fTempRectF.right) { x = fTempRectF.right; }
          if (y < fTempRectF.top) { y = fTempRectF.top; }
          else if (y > fTempRectF.bottom) { y = fTempRectF.bottom; }
        }
        final double xValue =
          fStickerInfo.area.getValueByCoordinate(fStickerInfo.sticker.getHorizontalAxis(), x, true);
        final double yValue =
          fStickerInfo.area.getValueByCoordinate(fStickerInfo.sticker.getVerticalAxis(), y, true);

        // For a new sticker (marker 0) the final else drags the second point, so a single
        // press-and-drag defines both corners.
        if (fStickerInfo.stickerPoint == 202020) { // first point
          fStickerInfo.sticker.setFirstPoint(xValue, yValue);
        }
        else if (fStickerInfo.stickerPoint == 404040) { // middle point
          // Example: a press at value (10, 5) with corners (8, 4) and (12, 6), then a move to (11,
          // 7), gives dx 1 and dy 2. The corners become (9, 6) and (13, 8), keeping the sticker's
          // shape.
          final double dx = xValue - fStickerMidPoint.x;
          final double dy = yValue - fStickerMidPoint.y;
          fStickerInfo.sticker.setFirstPoint(fStickerFirstPoint.x + dx,
                                             fStickerFirstPoint.y + dy);
          fStickerInfo.sticker.setSecondPoint(fStickerSecondPoint.x + dx,
                                              fStickerSecondPoint.y + dy);
        }
        else {
          fStickerInfo.sticker.setSecondPoint(xValue, yValue);
        }
        invalidate();
        break;

      case MotionEvent.ACTION_UP:
        // Edits to existing stickers were applied in place while moving, so release only has to
        // add a valid new sticker; an invalid new one is dropped.
        if (fStickerInfo.sticker.isValid()) {
          if (fStickerInfo.stickerPoint == 0) { // if new sticker
            fStickerInfo.sticker.setAreaName(fStickerInfo.area.getName());
            getStickers().add(fStickerInfo.sticker);
            onChartEvent(EVENT_STICKER_ADDED, fStickerInfo.sticker);
          }
        }
        // Release ends the edit whatever its outcome.
        fCustomObjects.remove(OBJECT_STICKER_INFO);
        fStickerInfo = null;
        invalidate();
    }
    // Every event is consumed while editing. Actions with no case here, such as a cancel, leave
    // the edit state as it is.
    return true;
  }

  private void init() {
    // Registers both lists under their object IDs so code that reads fCustomObjects can reach
    // them.
    fCustomObjects.put(OBJECT_STICKER_LIST, fStickers);
    fCustomObjects.put(OBJECT_GLYPH_LIST, fGlyphs);
  }

  /**
   * Use this to catch events that editor has responsibility over.
   * Basically, it's called before the base class' event handlers get called.
   */
  private void preHandleTouchEvent(final MotionEvent pEvent) {
    // A sticker that is already being edited keeps control; hit testing resumes only after it
    // ends, and only a press starts an edit, never a gesture passing over a handle.
    if (fStickerInfo != null || (MotionEvent.ACTION_MASK & pEvent.getAction()) != MotionEvent.ACTION_DOWN) {
      return;
    }

    // Half the touch size becomes the handle radius passed to the hit test.
    final int x = (int) pEvent.getX();
    final int y = (int) pEvent.getY();
    final int touchRadius = (int) MiscUtils.getTouchRadius(pEvent);
    final HitTestInfo info = fInnerHitTestInfo;
    getHitTestInfo(info, x, y, touchRadius / 2, HIT_TEST_STICKERS);

    // Locked stickers are hit but not editable, so the touch falls through to the base handler.
    if (info.object instanceof StickerInfo) {
      fStickerInfo = (StickerInfo) info.object;
      if (fStickerInfo.sticker.isLocked()) {
        fStickerInfo = null;
      }
    }
  }
}
