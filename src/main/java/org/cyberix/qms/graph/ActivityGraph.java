package org.cyberix.qms.graph;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.cyberix.qms.db.engine.CastStorage;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.MemoryDataUpdater;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.time.TimeSeriesCollection;

public class ActivityGraph {

    /**
     * Series index to cast id, rebuilt on every getLabelsAndColors call with valid series.
     */
    protected Map<Integer, Long> castIdMap = new HashMap<>();
    protected boolean seriesValid;

    protected XYBarRenderer getRenderer() {
        final XYBarRenderer renderer = new XYBarRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setAutoPopulateSeriesFillPaint(false);
        renderer.setAutoPopulateSeriesPaint(false);
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setGradientPaintTransformer(null);
        return renderer;
    }

    /**
     * Parse identifier for every cast (series).
     * @param collection graph data series (casts)
     */
    private void getCastIds(TimeSeriesCollection collection) {
        castIdMap.clear();
        String castKey;
        for (int i = 0; i < collection.getSeriesCount(); i++) {
            try {
                castKey = (String) collection.getSeries(i).getKey();
                long castId = Long.parseLong(castKey);
                castIdMap.put(i, castId);
            } catch(Exception ex) {
                LogWriter.qms.error(ex);
                try {
                    //Если не получилось распарсить ключ как id каста, 
                    //попробуем сделать это как url каста
                    Cast cast = MemoryDataSelector.getCastByUrl((String)collection.getSeries(i).getKey());
                    if (cast != null) {
                        castIdMap.put(i, cast.getId());
                    }
                } catch(Exception e) {
                    LogWriter.qms.error(e);
                }
            }
        }
    }

    /**
     * Get labels for casts and assign series colors
     * @param r XYBarRenderer that will draw graph
     * @param collection graph data series (casts)
     */
    protected void getLabelsAndColors(XYBarRenderer r, TimeSeriesCollection collection) {
        final int serCount = collection.getSeriesCount();
        if (serCount <= 0) {
            return;
        }
        // An invalid series set paints only series 0 red and skips id lookup, renaming and the
        // other series.
        if (!seriesValid) {
            r.setSeriesPaint(0,  Color.red);
            r.setSeriesFillPaint(0,  Color.red);
            r.setSeriesItemLabelPaint(0,  Color.red);
            r.setSeriesOutlinePaint(0,  Color.red);
            return;
        }
        
        //Распарсит ключи series как id кастов БД
        getCastIds(collection);
        
        //Сразу заполним map с уже сгенерированными цветами, если таковые имеются, иначе
        //в этой map элементы будут добавляться при присвоении цветам случайным цветов
        final Map<Integer, Color> colorMap = new HashMap<>();
        
        //При первом проходе покрасим casts с уже заданными цветами
        for (int i = 0; i < serCount; i++) {
            final Long castId = castIdMap.get(i);
            if (castId == null) { //Для данной series не удалось определить id треда в БД
                continue;
            }
            
            //По id треда получаем его содержимое из БД
            Cast cast;
            try {
                cast = MemoryDataSelector.getCast(castId);
            } catch(IllegalArgumentException ex) {
                //Не удалось получить cast из БД
                LogWriter.qms.error(ex);
                continue;
            } catch(NoSuchElementException ex) {
                //Каста нет в памяти: загружаем его из БД и кладем в память
                cast = new Cast();
                cast.setId(castId);
                final ResponseObj ro = 
                        CastStorage.getInstance().getCastById(cast);
                if (!ro.getCode().equals(ResponseCode.OK)) {
                    LogWriter.db.error(ro.getFullMessage());
                    continue;
                }
                MemoryDataUpdater.putCast(cast);
            }
            // Only indices 0 to 9 are renamed, to the short name or else the url.
            if (i<10) { //Сокращенное имя назначаем только первым 10 series
                collection.getSeries(i).setKey(
                        (cast.getShortName() == null) 
                        ? cast.getUrl() : cast.getShortName()
                );
            }
            
            final Color castColor = cast.getColor();
            if (castColor != null) {
                colorMap.put(i, castColor);
            }
        }
        
        //Если для треда не задан цвет вручную, присваиваем ему случайный цвет из ColorFactory
        Color randColor = null;
        for (int i = 0; i < serCount; i++) {
            Color castColor = colorMap.get(i);
            if (castColor == null) {
                // Indices 0 to 10 each draw a new random colour. From index 11 on, series without
                // their own colour reuse the last one drawn.
                if ((i<=10) || (randColor == null)) {
                    randColor = ColorFactory.getRandomColor(colorMap.values());
                }
                castColor = randColor;
                // Stored so that later getRandomColor calls receive it among the colours already
                // assigned.
                colorMap.put(i, castColor);
            }
            r.setSeriesPaint(i, castColor);
            r.setSeriesFillPaint(i, castColor);
            r.setSeriesItemLabelPaint(i, castColor);
            r.setSeriesOutlinePaint(i, castColor);
        }
    }
}
