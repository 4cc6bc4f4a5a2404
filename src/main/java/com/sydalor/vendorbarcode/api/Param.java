package com.sydalor.vendorbarcode.api;

/* Параметр пост запроса: имя поля формы и его значение */
public class Param {

    public String name;
    public String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
