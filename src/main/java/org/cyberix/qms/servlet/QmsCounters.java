package org.cyberix.qms.servlet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.common.ValueType;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.AggregationType;
import org.cyberix.qms.servlet.common.CounterType;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Класс инкапсулирует взаимодействие сервера с файлом конфигурации счетчиков
 * Инкапсулированны все действия с файлом, в том числе чтение параметров счетчиков,
 * параметров агрегации поступающих данных, изменение параметров и т.п.
 */
public class QmsCounters {

    /**
     * Массив, в котором хранятся объекты счетчика и их значения
     */
    private ArrayList<ServerCounter> counters;
    /**
     * Максимальное время агрегации
     */
    private volatile long maxAggregationTime;
    /**
     * Имя файла из которого загружены счетчики
     */
    private String counterFileName;

    /**
     * Объект синхронизации, для нескольких потоков, запрашивающих время максимальной агрегации
     */
    private final Object timeSyncObject = new Object();
    /**
     * Объект синхронизации, для нескольких потоков, запрашивающих данные из коллекции
     */
    private final Object countersSyncObject = new Object();

    /**
     * Ссылка на единственный экземпляр данного класса
     */
    private static QmsCounters ourInstance = new QmsCounters();

    /**
     * Получает ссылку на единственный общий экземпляр данного класса
     * @return экземпляр QmsCounters
     */
    public static QmsCounters getInstance() {
        // The instance is created eagerly during class initialisation, so every caller gets the
        // same object without extra locking.
        return ourInstance;
    }

    /**
     * Приватный конструктор класса, вызывается при помощи геттера.
     * инициализирует список хранимых счетчиков
     */
    private QmsCounters () {
        counters = new ArrayList<ServerCounter>();
    }

    /**
     * Подгружает счетчики и интервал времени максимальной агрегации из файла конфигурации по имени файла
     * @param fileName имя нужного файла конфигурации
     */
    public void loadCountEntry(String fileName) {

        // Начинается парсинг xml файла с настройками счетчиков
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.parse(new File (fileName));

            NodeList nodeList = document.getElementsByTagName("counter");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String counterName = element.getAttribute("name");
                    String counterMeaning = element.getAttribute("meaning");
                    ServerCounter counter = new ServerCounter(counterName,counterMeaning);

                    // A counter that fails validation in getValues is logged and dropped, and
                    // loading continues with the next element.
                    try {
                        getValues(counter, element);
                    }
                    catch (Exception ex)
                    {
                        LogWriter.l.error("Counter " + counterName + " dropped from " + fileName, ex);
                        continue;
                    }
                    // Counters are only appended; nothing here clears the list before a load.
                    counters.add(counter);
                }
            }
            LogWriter.l.debug("Server counters: " + counters.toString());

            // Запоминается имя файла, из которого были загружены счетчики
            counterFileName = fileName;

            // Теперь проверяется наличие нужной ноды для парсинга времени максимальной агрегации
            NodeList maxAggregationTimeNode = document.getElementsByTagName("aggregation_max_time");
            // Exactly one aggregation_max_time element is required. Its first child must be
            // numeric text, or parsing throws. Either failure reaches the outer catch after the
            // counters and the file name are already stored, and maxAggregationTime keeps its
            // earlier value (0 on first load).
            if ((maxAggregationTimeNode.getLength() == 0) || (maxAggregationTimeNode.getLength() > 1))
                throw new IllegalArgumentException("Incorrect aggregation_max_time node in xml file: " + fileName);
            else
                maxAggregationTime = Long.parseLong(maxAggregationTimeNode.item(0).getChildNodes().item(0).getNodeValue());

        } catch (Exception e) {
            // Errors are only logged, never rethrown, so the caller cannot tell a partial load
            // from a full one.
            LogWriter.l.error("Problem parsing the file: " + fileName);
            LogWriter.l.error("Error in load counters", e);
        }
    }

    /**
     * Возвращает время максимальной агрегации
     * @return период времени максимальной агрегации
     */
    public long getMaxAggregationTime() {
        // Reading under timeSyncObject makes the getter wait while setMaxAggregationTime is
        // rewriting the file.
        synchronized (timeSyncObject) {
            return maxAggregationTime;
        }
    }

    /**
     * Возвращает хранящиеся в данный момент счетчики и их значения
     * @return список счетчиков сервера
     */
    public synchronized ArrayList<ServerCounter> getCounters() {
        // The stored list itself is returned, not a copy. The locks cover only handing out the
        // reference, not later iteration by the caller.
        synchronized (countersSyncObject) {
            return counters;
        }
    }

    /**
     * Обновляет информацию о времени максимальной агрегации как в списке, так и в файле сервера
     * @param maxAggregationTime новое время максимальной агрегации
     * @return ответ, обеспечивающий взаимодействие уровнями сервлетов
     */
    public ResponseObj setMaxAggregationTime (long maxAggregationTime) {
        ResponseObj response;
        try {
            // Bounds are in milliseconds and inclusive: 1000*60*10 = 600000 (10 minutes) up to
            // 1000*60*60*3 = 10800000 (3 hours). Both products fit in int.
            if ((maxAggregationTime < 1000*60*10) || (maxAggregationTime > 1000*60*60*3))
                throw new IllegalArgumentException("Некорректное значение\t");
            // The lock covers the whole read, modify and write of the file, so two setters cannot
            // interleave their writes.
            synchronized (timeSyncObject) {
                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document document = documentBuilder.parse(new File(counterFileName));

                NodeList maxAggregationTimeNode = document.getElementsByTagName("aggregation_max_time");
                if ((maxAggregationTimeNode.getLength() == 0) || (maxAggregationTimeNode.getLength() > 1))
                    throw new IllegalArgumentException("Некорректное поле aggregation_max_time в xml файле: " + counterFileName + "\t");

                // The node must already hold a text child. An empty element throws here and
                // becomes an error response.
                maxAggregationTimeNode.item(0).getChildNodes().item(0).setNodeValue(String.valueOf(maxAggregationTime));

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(document);
                StreamResult result = new StreamResult(counterFileName);
                transformer.transform(source, result);

                // The field changes only after the file is written, so a failed write leaves the
                // previous value in memory.
                this.maxAggregationTime = maxAggregationTime;
                response = new ResponseObj(ResponseCode.OK);
                response.setMessage("Изменение успешно");
            }
        }
        catch (Exception e) {
            // The exception message is passed straight into the response text.
            response = new ResponseObj(ResponseCode.ERROR,ResponseErrorCode.ERROR);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * Обновляет информацию о конкретном счетчике, хранящуюся в объекте и в соответствующей ноде xml файла на сервере
     * @param counter счетчик, информация о котором изменилась
     * @param aggregationType тип агрегации, установившийся для данного счетчика
     * @throws org.cyberix.qms.service.ServerCyberixException исключение, содержащее сообщение об ошибке
     */
    public void updateCounter (ServerCounter counter, AggregationType aggregationType, Double min, Double max) throws ServerCyberixException {

        try {
            synchronized (countersSyncObject) {
                //Мы ищем нужный документ, создаем его парсер, чтобы в дальнейшем перезаписать файл настроечек
                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document document = documentBuilder.parse(new File(counterFileName));

                //Мы находим все ноды "counter"
                NodeList nodeList = document.getElementsByTagName("counter");

                boolean confirm = false;
                //Находим все ноды, соответствующие нужному нам счетчику
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        String name = element.getAttribute("name");
                        // A node matches only if its name, device_type and protocol all equal the
                        // counter's. A node whose device_type or protocol is missing or unreadable
                        // is skipped, not treated as an error.
                        if (name != null && name.equals(counter.getCounterName())) {
                            //Если по названию - то проверяем, что и по устройству так же

                            DeviceType currentDeviceType;
                            try {
                                currentDeviceType = DeviceType.getTypeByName(element.getElementsByTagName("device_type").item(0).getChildNodes().item(0).getNodeValue());
                                if (!counter.getDeviceType().equals(currentDeviceType))
                                    continue;
                            } catch (Exception ex) {
                                continue;
                            }

                            ProtocolType currentProtocolType;
                            try {
                                currentProtocolType = ProtocolType.getProtocolByName(element.getElementsByTagName("protocol").item(0).getChildNodes().item(0).getNodeValue());
                                if (!counter.getProtocolType().equals(currentProtocolType))
                                    continue;
                            } catch (Exception ex) {
                                continue;
                            }


                            //Мы нашли нужную "счетчик", {по ней мы заменяем значения мин, макс и тип агрегации}
                            //если элементов для каждого значения - нет, то они создаются.

                            setNodeValue("aggregation", aggregationType.toString(), element, document);
                            // A null min or max leaves that bound untouched. NaN writes an empty
                            // text node, which getValues skips on the next load, so NaN clears the
                            // bound. Double.equals compares bit patterns, so NaN.equals(NaN) is
                            // true here, whereas == would always be false.
                            if (max != null)
                                setNodeValue("max", max.equals(Double.NaN) ? "" : String.valueOf(max), element, document);
                            if (min != null)
                                setNodeValue("min", min.equals(Double.NaN) ? "" : String.valueOf(min), element, document);

                            // The file is rewritten before the in-memory counter changes. If
                            // parsing or writing fails, the counter keeps its old values.
                            TransformerFactory transformerFactory = TransformerFactory.newInstance();
                            Transformer transformer = transformerFactory.newTransformer();
                            DOMSource source = new DOMSource(document);
                            StreamResult result = new StreamResult(counterFileName);
                            transformer.transform(source, result);
                            counter.setAggregationType(aggregationType);
                            if (max != null)
                                counter.setMax(max);
                            if (min != null)
                                counter.setMin(min);
                            confirm = true;
                            // Only the first matching node is updated. Later duplicates in the
                            // file keep their old values.
                            break;
                        }
                    }
                }
                if (!confirm)
                    throw new IllegalArgumentException("Нет узла c счетчиком "+counter.getCounterName()+ " в xml файле: " + counterFileName + "\t");
            }
        }
        catch(Exception e)
        {
            // Every failure, including a missing node, reaches the caller as ServerCyberixException
            // carrying the original message.
            throw new ServerCyberixException(e, e.getMessage());
        }
    }


    /**
     * Вспомогательный метод, устанавливающий значение нужной ноды (одной из max, min, aggregation_type) в переданной ноде {@link Element}
     * @param nodeName название изменяемой ноды
     * @param newValue новое значение ноды
     * @param element нода, содержащая ноду с именем nodeName
     * @param doc ссылка на файл парсинга (для создания новой ноды nodeName, если ее нет)
     * @throws ServerCyberixException
     */
    private void setNodeValue (String nodeName, String newValue, Element element, Document doc) throws ServerCyberixException {
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match is used. A missing element is created at the end of the counter node.
        NodeList nodeList = element.getElementsByTagName(nodeName);
        Element e;
        if (nodeList == null || nodeList.getLength() == 0) {
            //Если нет узла, становишь и заправляешь
            e = doc.createElement(nodeName);
            element.appendChild(e);
        }
        else {
            e = (Element) nodeList.item(0);
        }
        nodeList = e.getChildNodes();
        // The first child is assumed to be the text node. An element with no children gets a new
        // text node instead.
        if (nodeList == null || nodeList.item(0) == null) {
            //Если нет значения, становишь и заправляешь
            Text text = doc.createTextNode(newValue);
            e.appendChild(text);
        }
        else {
            nodeList.item(0).setNodeValue(newValue);
        }
    }

    /**
     * Вспомогательный метод, получающий значения полей из xml-файла на сервере, и устанавливающий во внутреннюю поля  объекта {@link ServerCounter}
     * @param counter счетчик, в который записываются данные
     * @param element нода с конкретным счетчиком
     */
    private void getValues(ServerCounter counter, Element element) {
        // device_type, value_type and counter_type must be known values. protocol is not checked.
        DeviceType deviceType = DeviceType.getTypeByName(getValueOnTag("device_type", element));
        if (deviceType.equals(DeviceType.UNKNOWN)) {
            throw new IllegalArgumentException("Illegal device type\t");
        }

        ValueType valueType = ValueType.getByCodeStr(getValueOnTag("value_type", element));
        if (valueType.equals(ValueType.UNKNOWN)) {
            throw new IllegalArgumentException("Illegal value type\t");
        }

        CounterType counterType = CounterType.getCounterTypeByName(getValueOnTag("counter_type", element));
        if (counterType.equals(CounterType.UNKNOWN)) {
            throw new IllegalArgumentException("Illegal counter type\t");
        }

        ProtocolType protocolType = ProtocolType.getProtocolByName(getValueOnTag("protocol", element));

        AggregationType aggregationType = AggregationType.getTypeByName(getValueOnTag("aggregation", element));
        boolean agrCheck = false;
        // The aggregation must be one of those allowed for the counter type, or the counter is
        // rejected.
        for (AggregationType item: AggregationType.getTypesByCounterType(counterType)) {
            if (item.equals(aggregationType)) {
                agrCheck = true;
                break;
            }
        }
        if (!agrCheck) {
            throw new IllegalArgumentException("Illegal aggregation type for this counter type\t");
        }
        else {
            // Fields are set only after every check has passed, so a rejected counter is never
            // half-filled.
            counter.setValueType(valueType);
            counter.setAggregationType(aggregationType);
            counter.setCounterType(counterType);
            counter.setDeviceType(deviceType);
            counter.setProtocolType(protocolType);

            // min, avg and max are optional. An empty value is skipped, and an unparsable one is
            // logged and left unset.
            String s = getValueOnTag("min", element);
            if (!s.isEmpty()) {
                try {
                    counter.setMin(Double.parseDouble(s));
                }
                catch (NumberFormatException nf) {
                    LogWriter.qms.error("Error in parsing dbl value: " + s, nf);
                }
            }

            s = getValueOnTag("avg", element);

            if (!s.isEmpty()) {
                try {
                    counter.setAvg(Double.parseDouble(s));
                }
                catch (NumberFormatException nf) {
                    LogWriter.qms.error("Error in parsing dbl value: " + s, nf);
                }
            }

            s = getValueOnTag("max", element);
            if (!s.isEmpty()) {
                try {
                    counter.setMax(Double.parseDouble(s));
                }
                catch (NumberFormatException nf) {
                    LogWriter.qms.error("Error in parsing dbl value: " + s, nf);
                }
            }
        }
    }

    /**
     * Returns "" when the tag or its text is missing, because item(0) then yields null. Callers
     * therefore test isEmpty rather than null.
     */
    private String getValueOnTag (String tagName, Element element) {
        String s ="";
        try {
            s = element.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
        }
        catch (NullPointerException n) {
            LogWriter.qms.debug("No boundary value " + tagName + " for " + element.getNodeName());
        }
        catch (Exception e) {
            LogWriter.qms.error("Error in getting parameter: "+tagName, e);
        }
        return s;
    }

    public Collection<ServerCounter> getCountersOnProtocol (ProtocolType protocol) {
        Collection<ServerCounter> collection;
        // Unlike the other lookups, a null protocol raises IllegalArgumentException rather than
        // NullPointerException.
        if (protocol==null)
            throw new IllegalArgumentException(String.format("Parameter '%s' is null\t","protocol"));
        synchronized (countersSyncObject) {
            // Each lookup fills a new list under the lock, so the result is not changed by later
            // loads.
            collection = new ArrayList<ServerCounter>() ;
            for (ServerCounter counterItem: counters) {
                if (counterItem.getProtocolType().equals(protocol))
                    collection.add(counterItem);
            }
        }

        return collection;
    }

    public Collection<ServerCounter> getCountersOnParams (DeviceType deviceType, ProtocolType protocol, CounterType type) {
        Collection<ServerCounter> collection;
        if (protocol==null)
            throw new NullPointerException(String.format("Parameter '%s' is null\t","protocol"));
        if (deviceType == null)
            throw new NullPointerException(String.format("Parameter '%s' is null\t","device_type"));
        if (type == null)
            throw new NullPointerException(String.format("Parameter '%s' is null\t","counter_type"));
        synchronized (countersSyncObject) {
            collection = new ArrayList<ServerCounter>() ;
            for (ServerCounter counterItem: counters) {
                if (counterItem.getProtocolType()==protocol && counterItem.getDeviceType()==deviceType && counterItem.getCounterType()== type)
                    collection.add(counterItem);
            }
        }

        return collection;
    }

    public Collection<ServerCounter> getCountersOnDeviceAndProtocol (DeviceType deviceType, ProtocolType protocol) {
        Collection<ServerCounter> collection;
        if (protocol==null)
            throw new NullPointerException(String.format("Parameter '%s' is null\t","protocol"));
        if (deviceType == null)
            throw new NullPointerException(String.format("Parameter '%s' is null\t","device_type"));

        synchronized (countersSyncObject) {
            collection = new ArrayList<ServerCounter>() ;
            for (ServerCounter counterItem: counters) {
                if (counterItem.getProtocolType().equals(protocol) && counterItem.getDeviceType().equals(deviceType))
                    collection.add(counterItem);
            }
        }

        return collection;
    }


    public Collection<ServerCounter> getCountersOnType (CounterType type) {
        Collection<ServerCounter> collection;
        // UNKNOWN is rejected just like null.
        if (type==null || type.equals(CounterType.UNKNOWN))
            throw new IllegalArgumentException("Illegal counter type\t");
        synchronized (countersSyncObject) {
            collection = new ArrayList<ServerCounter>() ;
            for (ServerCounter counterItem: counters) {
                if (counterItem.getCounterType().equals(type))
                    collection.add(counterItem);
            }
        }

        return collection;
    }

    public Collection<ServerCounter> getCountersOnDeviceType (DeviceType deviceType) {
        Collection<ServerCounter> collection;
        if (deviceType==null || deviceType.equals(DeviceType.UNKNOWN))
            throw new IllegalArgumentException("Illegal device type\t");
        synchronized (countersSyncObject) {
            collection = new ArrayList<ServerCounter>() ;
            for (ServerCounter counterItem: counters) {
                if (counterItem.getDeviceType().equals(deviceType))
                    collection.add(counterItem);
            }
        }

        return collection;
    }

    public ServerCounter getCounter (String counterName, DeviceType deviceType, ProtocolType protocolType) {
        if (counterName==null || counterName.isEmpty())
            throw new IllegalArgumentException(String.format("Illegal parameter '%s'\t","counterName"));
        if (protocolType==null)
            throw new NullPointerException(String.format("Parameter '%s' is null\t","protocol"));
        if (deviceType == null)
            throw new NullPointerException(String.format("Parameter '%s' is null\t","device_type"));
        synchronized (countersSyncObject) {
            for (ServerCounter counterItem: counters) {
                // The first counter matching name, device type and protocol is returned.
                if (counterItem.getCounterName().equals(counterName) && counterItem.getDeviceType().equals(deviceType)
                        && counterItem.getProtocolType().equals(protocolType))
                    return counterItem;
            }
        }
        // No match throws rather than returning null. This is raised after the lock is released.
        throw new NoSuchElementException (String.format("No such counter with params: name: %s, deviceType: %s, protocolType: %s in QmsCounters", counterName,deviceType,protocolType));
    }

    @Override
    public String toString() {
        return "QmsCounters{" +
                "counters=" + counters +
                ", maxAggregationTime=" + maxAggregationTime +
                ", counterFileName='" + counterFileName + '\'' +
                ", timeSyncObject=" + timeSyncObject +
                ", countersSyncObject=" + countersSyncObject +
                '}';
    }
}
