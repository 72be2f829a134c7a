/*
 * A plot that first does the base custom-object drawing and then paints stickers and glyphs taken
 * from the chart's custom objects. Listed stickers and glyphs are drawn only on the area whose
 * name matches their own. The single sticker held in a StickerInfo is drawn only when its area is
 * this plot's parent. One shared SeriesPaintInfo is reloaded with each item's pair of axes just
 * before that item draws, so each item's coordinates map through its own axes.
 */
package com.welrorel.stockchartpro;

import android.graphics.Canvas;

import com.welrorel.stockchart.Area;
import com.welrorel.stockchart.Plot;
import com.welrorel.stockchart.SeriesPaintInfo;
import com.welrorel.stockchart.utils.CustomObjects;
import com.welrorel.stockchartpro.stickers.AbstractSticker;
import com.welrorel.stockchartpro.stickers.StickerList;

public class ExtendendPlot extends Plot {

    private final SeriesPaintInfo fInfo = new SeriesPaintInfo();

    protected ExtendendPlot(Area parent) {
        super(parent);
    }

    @Override
    protected void drawCustomObjects(Canvas canvas, CustomObjects customObjects) {
        super.drawCustomObjects(canvas, customObjects);

        fInfo.reset();

        // When there is no entry the list is null and this step is skipped.
        StickerList stickerList = (StickerList)customObjects.get(StockChartViewPro.OBJECT_STICKER_LIST);
        if (stickerList != null) {
            for (AbstractSticker sticker : stickerList) {
                if (!getArea().getName().equals(sticker.getAreaName()))
                    continue;
                fInfo.loadFrom(getArea().getAxis(sticker.getHorizontalAxis()), getArea().getAxis(sticker.getVerticalAxis()));
                sticker.draw(fInfo, canvas);
            }
        }

        StickerInfo stickerInfo = (StickerInfo)customObjects.get(StockChartViewPro.OBJECT_STICKER_INFO);
        // Matched by identity with the parent area, not by name; drawn after the listed stickers,
        // so it paints over them.
        if (stickerInfo != null && stickerInfo.area == getParent()) {
            fInfo.loadFrom(getArea().getAxis(stickerInfo.sticker.getHorizontalAxis()), getArea().getAxis(stickerInfo.sticker.getVerticalAxis()));
            stickerInfo.sticker.draw(fInfo, canvas);
        }

        // Glyphs come last, so they paint over all stickers.
        GlyphList glyphList = (GlyphList)customObjects.get(StockChartViewPro.OBJECT_GLYPH_LIST);
        if (glyphList != null) {
            for (Glyph glyph : glyphList) {
                if (!getArea().getName().equals(glyph.getAreaName()))
                    continue;
                fInfo.loadFrom(getArea().getAxis(glyph.getHorizontalAxis()), getArea().getAxis(glyph.getVerticalAxis()));
                glyph.draw(fInfo, canvas);
            }
        }
    }

}
