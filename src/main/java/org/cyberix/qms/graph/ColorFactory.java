package org.cyberix.qms.graph;

import java.awt.Color;
import java.util.Random;

/**
 * Прозиводит цвет для голов чарта
 */
public class ColorFactory {
    /** итератор */
    protected int iterator = -1;
    /** генератор цветов */
    protected Random rand = new Random();

    /**
     * Метод генерации цвета. Первые 7 цветов фиксированные,
     * последующие цвета генерятся случайно
     * @return следующий цвет
     */
    public Color getNextColor() {
        // The counter starts at -1, so the first call yields index 0 (BLUE) and only the first
        // seven calls on an instance get fixed colors.
        iterator++;
        switch (iterator) {
            case 0: return Color.BLUE;
            case 1: return Color.MAGENTA;
            case 2: return Color.ORANGE;
            case 3: return Color.PINK;
            case 4: return Color.CYAN;
            case 5: return Color.YELLOW;
            case 6: return Color.GRAY;
            default:
                   // nextInt(253) yields 0..252, so each component lies in 1..253 and is never 0
                   // or 255.
                   int r = Math.abs(rand.nextInt(253)) + 1;
                int g = Math.abs(rand.nextInt(253)) + 1;
                int b = Math.abs(rand.nextInt(253)) + 1;
                return new Color(r, g, b);
        }
    }
    /**
     * @return red color
     */
    public Color getRed() {
        return Color.red;
    }
    /**
     * @return black color
     */
    public Color getBlack() {
        return Color.black;
    }
    /**
     * @return green color
     */
    public Color getGreen() {
        return Color.green;
    }
}
