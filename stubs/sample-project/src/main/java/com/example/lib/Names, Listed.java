package com.example.lib;

// The comma in this file's name is quoted in manifest.csv.
class Names {
}
