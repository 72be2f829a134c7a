package com.welrorel.stockchartpro.stickers;

import java.util.ArrayList;

/**
 * Stickers drawn by ExtendendPlot in list order.
 */
public class StickerList extends ArrayList<AbstractSticker> {

    private static final long serialVersionUID = 4675237901365912250L;

}
