package com.prirarix.calendar.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply of getAgendaList: own agendas, agendas from apps, birthdays, repeating agendas (expanded
 * by the client) and to-dos; formatData is the client's grouping by day.
 */
public class AgendaListBean {

    private List<AgendaBean> agenda = new ArrayList<>();
    private List<AgendaBean> appList = new ArrayList<>();
    private List<AgendaBean> birthday = new ArrayList<>();
    private List<AgendaBean> agendaRepeat = new ArrayList<>();
    private List<AgendaBean> todo = new ArrayList<>();
    private transient Map<String, List<AgendaBean>> formatData = new LinkedHashMap<>();

    public List<AgendaBean> getAgenda() {
        return agenda;
    }

    public List<AgendaBean> getAppList() {
        return appList;
    }

    public List<AgendaBean> getBirthday() {
        return birthday;
    }

    public List<AgendaBean> getAgendaRepeat() {
        return agendaRepeat;
    }

    public List<AgendaBean> getTodo() {
        return todo;
    }

    public Map<String, List<AgendaBean>> getFormatData() {
        return formatData;
    }

    public void setFormatData(Map<String, List<AgendaBean>> formatData) {
        this.formatData = formatData;
    }
}
