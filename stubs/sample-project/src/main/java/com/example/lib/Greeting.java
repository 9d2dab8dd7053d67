package com.example.lib;

public class Greeting {
    public String greet(String name) {
        return "Hello, " + name;
    }
}
