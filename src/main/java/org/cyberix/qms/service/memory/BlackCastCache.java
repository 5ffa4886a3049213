package org.cyberix.qms.service.memory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.cyberix.qms.db.engine.BlackListStorage;
import org.cyberix.qms.db.logic.BlackUrl;
import org.cyberix.qms.service.ServerCyberixException;

/**
 * Кеш черного списка URL
 */
public class BlackCastCache extends ICache<BlackListStorage, BlackUrl> {
    /**
     * множество URL с блэк листа
     */
    private final HashMap<Integer, ArrayList<BlackUrl>> blackCasts;

    /**
     * само по себе инстанс
     */
    private static volatile BlackCastCache instance;

    /**
     * получаем экземпляр кеша
     * @return BlackCastCache
     * @throws org.cyberix.qms.service.ServerCyberixException в случае недоступности БД
     */
    public static BlackCastCache getInstance() throws ServerCyberixException {
        // Double-checked lazy creation; the first call loads the whole black list from storage.
        BlackCastCache localInstance = instance;
        if (localInstance == null) {
            synchronized (BlackCastCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BlackCastCache();
                }
            }
        }
        return localInstance;
    }

    @Override
    protected void getElements() throws ServerCyberixException {
        ArrayList<BlackUrl> list = loadElements();

        for (BlackUrl url : list) {
            // Entries are grouped by protocol type; duplicates are kept as separate list items.
            ArrayList<BlackUrl> blackList = blackCasts.get(url.getType());
            if (blackList == null) {
                blackList = new ArrayList<BlackUrl>();
                blackCasts.put(url.getType(), blackList);
            }
            blackList.add(url);
        }
    }

    @Override
    protected void addInCache(BlackUrl element) throws ServerCyberixException {
        // The map's own monitor guards both the map and every list inside it.
        synchronized (blackCasts) {
            ArrayList<BlackUrl> blackList = blackCasts.get(element.getType());
            if (blackList == null) {
                blackList = new ArrayList<BlackUrl>();
                blackCasts.put(element.getType(), blackList);
            }
            blackList.add(element);
        }
    }

    @Override
    protected void deleteInCache(BlackUrl element) throws ServerCyberixException {
        synchronized (blackCasts) {
            // Every type's list is searched, since an update may change the entry's type.
            for (ArrayList<BlackUrl> blackList : blackCasts.values()) {
                for(Iterator<BlackUrl> iterator = blackList.iterator();iterator.hasNext();) {
                    BlackUrl next = iterator.next();
                    // Matches by id only and removes just the first matching entry of a list.
                    if(next.getId() == element.getId()){
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * приватный конструктор, запилиающий хранилище
     *
     * @throws org.cyberix.qms.service.ServerCyberixException в случае невозможности исполнения
     */
    private BlackCastCache() throws ServerCyberixException {
        super(BlackListStorage.getInstance());
        this.blackCasts = new HashMap<Integer, ArrayList<BlackUrl>>();
        // The map must exist before loading, and the size is measured only after it is filled.
        getElements();
        recountCacheMemory();
    }

    /**
     * Получаем все URL по типу
     *
     * @param protocol тип URL
     * @return коллекцию URL'ов из черного списка
     */
    public ArrayList<BlackUrl> getBlackUrlList(int protocol) {
        synchronized (blackCasts) {
            // Returns the list held in the cache itself, or null for a protocol with no entries.
            return blackCasts.get(protocol);
        }
    }

    /**
     * Проверяем принадлежность URL черному списку
     *
     * @param url      URL
     * @param protocol протокол URL
     * @return true, если URL в черном списке
     */
    public boolean isBlackUrl(String url, int protocol) {
        synchronized (blackCasts) {
            ArrayList<BlackUrl> blackList = blackCasts.get(protocol);
            if (blackList == null)
                return false;

            for (BlackUrl blackUrl : blackList) {
                // Wildcards become a regex: '?' is any one character, '*' is any run and every
                // other character is literal, e.g. "*.org" becomes "\Q\E.*\Q.org\E". String.matches
                // needs the whole URL to match. The pattern is rebuilt on every call.
                String blackPattern = Pattern.quote(blackUrl.getUrl()).replace("?", "\\E.\\Q").replace("*", "\\E.*\\Q");
                if (url.matches(blackPattern))
                    return true;
            }
        }
        return false;
    }

    /**
     * Существование URL в черном списке
     * @param pattern шаблон URL
     * @param protocol протокол URL
     * @return true в случае успешного наличия шаблона
     */
    public boolean exists(String pattern, int protocol) {
        synchronized (blackCasts) {
            ArrayList<BlackUrl> blackList = blackCasts.get(protocol);
            if (blackList == null)
                return false;

            // The candidate is tested as plain text against each stored pattern, so an equal or
            // covered one is found.
            for (BlackUrl blackUrl : blackList) {
                String blackPattern = Pattern.quote(blackUrl.getUrl()).replace("?", "\\E.\\Q").replace("*", "\\E.*\\Q");
                if (pattern.matches(blackPattern))
                    return true;
            }
        }
        return false;
    }
}
