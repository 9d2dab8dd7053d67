package com.example.app;

import com.example.lib.Greeting;

public class App {
    public static void main(String[] args) {
        System.out.println(new Greeting().greet("world"));
    }
}
