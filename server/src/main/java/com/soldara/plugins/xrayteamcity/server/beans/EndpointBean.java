/*
 * Pairs a Parameter with a list of class names that getClasses joins with single spaces: adding
 * "a" then "b" gives "a b", and no classes gives an empty string.
 */
package com.soldara.plugins.xrayteamcity.server.beans;

import com.soldara.xray.model.Parameter;

import java.util.LinkedList;
import java.util.List;

public class EndpointBean {

    private Parameter parameter;
    private List<String> classes = new LinkedList<>();

    public EndpointBean() {
    }

    public EndpointBean(Parameter parameter) {
        this.parameter = parameter;
    }

    public String getClasses() {
        return String.join(" ", this.classes);
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public void addClass(String className) {
        classes.add(className);
    }

}
