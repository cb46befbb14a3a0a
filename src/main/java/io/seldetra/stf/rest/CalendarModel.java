package io.seldetra.stf.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A calendar as sent and answered: its id and its calendar JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CalendarModel {
    @XmlElement
    private int id;

    @XmlElement
    private String json;

    public CalendarModel() {
    }

    public CalendarModel(int id, String json) {
        this.id = id;
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
