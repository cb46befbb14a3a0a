package io.seldetra.stf.rest.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A saved report as sent and answered: its id and its report JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportModel {
    @XmlElement
    private int id;

    @XmlElement
    private String json;

    public ReportModel() {
    }

    public ReportModel(int id, String json) {
        this.id = id;
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
