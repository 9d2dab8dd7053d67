package io.moderne.serialization;

import org.dorlerio.PrintOutputCapture;

// Relies on the default MarkerPrinter methods
final class DefaultMarkerPrinter implements PrintOutputCapture.MarkerPrinter {
}
