/*
 * Pairs one sticker with the area object it belongs to; ExtendendPlot draws it only when that area
 * is the plot's parent.
 */
package com.welrorel.stockchartpro;

import com.welrorel.stockchart.Area;
import com.welrorel.stockchartpro.stickers.AbstractSticker;

public class StickerInfo {

    public Area area;
    public AbstractSticker sticker;
    public int stickerPoint;

    public StickerInfo(Area area, AbstractSticker sticker) {
        this.area = area;
        this.sticker = sticker;
    }

}
