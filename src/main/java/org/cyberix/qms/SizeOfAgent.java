package org.cyberix.qms;

import org.openjdk.jol.info.GraphLayout;

/**
 * Размер в байтах всего графа объектов, достижимого из root
 */
public class SizeOfAgent {

    public static long fullSizeOf(Object root) {
        return GraphLayout.parseInstance(root).totalSize();
    }
}
