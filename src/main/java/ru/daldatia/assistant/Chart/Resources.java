/*
 * Builds two lookup tables from string resources at construction: indicator class name to display
 * name, and display name to IndicatorType. Each indicator kind's display string is a value in the
 * first table and a key in the second, which links a library class, its on-screen label and its
 * enum constant. Lookups are plain HashMap reads and return null for unknown keys.
 */
package ru.daldatia.assistant.Chart;

import android.content.Context;

import com.welrorel.stockchartpro.indicators.AdxIndicator;
import com.welrorel.stockchartpro.indicators.AtrIndicator;
import com.welrorel.stockchartpro.indicators.BollingerBandsIndicator;
import com.welrorel.stockchartpro.indicators.EmaIndicator;
import com.welrorel.stockchartpro.indicators.EnvelopesIndicator;
import com.welrorel.stockchartpro.indicators.MacdIndicator;
import com.welrorel.stockchartpro.indicators.RsiIndicator;
import com.welrorel.stockchartpro.indicators.SmaIndicator;
import com.welrorel.stockchartpro.indicators.StochasticIndicator;

import java.util.HashMap;

import ru.daldatia.assistant.R;

public class Resources {

    /**
     * Drawable resource ids for a fixed set of emoticon images, in declaration order.
     */
    public static final Integer GLYPHS[] = new Integer[]{
            R.mipmap.emo_im_angel,
            R.mipmap.emo_im_cool,
            R.mipmap.emo_im_crying,
            R.mipmap.emo_im_embarrassed,
            R.mipmap.emo_im_foot_in_mouth,
            R.mipmap.emo_im_happy,
            R.mipmap.emo_im_kissing,
            R.mipmap.emo_im_laughing,
            R.mipmap.emo_im_lips_are_sealed,
            R.mipmap.emo_im_money_mouth,
            R.mipmap.emo_im_sad,
            R.mipmap.emo_im_surprised,
            R.mipmap.emo_im_tongue_sticking_out,
            R.mipmap.emo_im_undecided,
            R.mipmap.emo_im_winking,
            R.mipmap.emo_im_wtf,
            R.mipmap.emo_im_yelling,
    };

    /**
     * Keyed by the resolved string text, so a lookup succeeds only with text that exactly equals a
     * name read from the same resources.
     */
    private final HashMap<String, IndicatorActivity.IndicatorType> fIndicatorName2Type = new HashMap<String, IndicatorActivity.IndicatorType>();
    /**
     * Keyed by the fully qualified name from Class.getName, not the simple name.
     */
    private final HashMap<String, String> fIndicatorClass2Name = new HashMap<String, String>();

    private final Context fContext;

    public Resources(Context context) {

        fContext = context;

        // Both tables are filled in the constructor, so the lookups work as soon as an instance
        // exists.
        init();
    }

    public IndicatorActivity.IndicatorType getIndicatorTypeByName(String name) {

        return fIndicatorName2Type.get(name);
    }

    public String getIndicatorNameByClass(Class<?> klass) {

        // Matches on the exact class passed in, so a subclass of a listed indicator is not found.
        String name = klass.getName();

        return fIndicatorClass2Name.get(name);
    }

    /**
     * Nine entries per table. A new indicator kind needs a line in each table, plus an
     * IndicatorType constant and a case in IndicatorActivity.createIndicatorByType.
     */
    private void init() {

        fIndicatorClass2Name.put(EmaIndicator.class.getName(), str(R.string.indicator_ema));
        fIndicatorClass2Name.put(SmaIndicator.class.getName(), str(R.string.indicator_sma));
        fIndicatorClass2Name.put(BollingerBandsIndicator.class.getName(), str(R.string.indicator_bb));
        fIndicatorClass2Name.put(EnvelopesIndicator.class.getName(), str(R.string.indicator_envelopes));
        fIndicatorClass2Name.put(MacdIndicator.class.getName(), str(R.string.indicator_macd));
        fIndicatorClass2Name.put(RsiIndicator.class.getName(), str(R.string.indicator_rsi));
        fIndicatorClass2Name.put(StochasticIndicator.class.getName(), str(R.string.indicator_stoch));
        fIndicatorClass2Name.put(AtrIndicator.class.getName(), str(R.string.indicator_atr));
        fIndicatorClass2Name.put(AdxIndicator.class.getName(), str(R.string.indicator_adx));

        fIndicatorName2Type.put(str(R.string.indicator_ema), IndicatorActivity.IndicatorType.EMA);
        fIndicatorName2Type.put(str(R.string.indicator_sma), IndicatorActivity.IndicatorType.SMA);
        fIndicatorName2Type.put(str(R.string.indicator_bb), IndicatorActivity.IndicatorType.BB);
        fIndicatorName2Type.put(str(R.string.indicator_envelopes), IndicatorActivity.IndicatorType.ENV);
        fIndicatorName2Type.put(str(R.string.indicator_macd), IndicatorActivity.IndicatorType.MACD);
        fIndicatorName2Type.put(str(R.string.indicator_rsi), IndicatorActivity.IndicatorType.RSI);
        fIndicatorName2Type.put(str(R.string.indicator_stoch), IndicatorActivity.IndicatorType.STOCH);
        fIndicatorName2Type.put(str(R.string.indicator_atr), IndicatorActivity.IndicatorType.ATR);
        fIndicatorName2Type.put(str(R.string.indicator_adx), IndicatorActivity.IndicatorType.ADX);
    }

    /**
     * Resolves against the context's current configuration, so the table keys follow the locale
     * that is active at construction.
     */
    private String str(int id) {

        return fContext.getString(id);
    }
}
