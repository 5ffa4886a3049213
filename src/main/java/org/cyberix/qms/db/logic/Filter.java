package org.cyberix.qms.db.logic;

import java.io.Serializable;

import org.cyberix.qms.db.common.IDObject;

public class Filter  implements IDObject, Serializable {

    private long id;
    private String ip;
    private String mask;
    private long groupId;

    public Filter() {
        // groupId is -1 here and in the two-argument form.
        this(-1,null,null,-1);
    }

    public Filter(String ip,String mask) {
        this(-1,ip,mask, -1);
    }

    public Filter(long id,String ip,String mask,long groupId) {
        this.id = id;
        this.ip = ip;
        this.mask = mask;
        this.groupId = groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getGroupId() {
        return groupId;
    }
    
    /** id
     * Устанавливает id */
    @Override
    public void setId(long id) {
        this.id = id;
    }

    /** ip
     * Устанавливает ip */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /** mask
     * Устанавливает mask */
    public void setMask(String mask) {
        this.mask = mask;
    }

    /** id
     * Получает id */
    public long getId() {
        return id;
    }

    /** ip
     * Получает ip */
    public String getIp() {
        return ip;
    }

    /** mask
     * Получает mask */
    public String getMask() {
        return mask;
    }

    /**
     * Returns two HTML table cells, address first, then mask. A null ip or mask appears as the
     * text "null". For example, ip "x" and mask "y" give "<td>IP адрес: x</td><td>Маска: y</td>".
     */
    public CharSequence getAsTagTd() {
        String cellTemplate = "<td>%filter</td>";
        // replace returns a new string, so cellTemplate keeps its placeholder for the second cell.
        String response = cellTemplate.replace("%filter","IP адрес: "+ip);
        response += cellTemplate.replace("%filter","Маска: "+mask);
        return response;
    }

}
