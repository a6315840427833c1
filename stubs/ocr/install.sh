#!/bin/sh
# Builds the stand-in for the desktop client's OCR plug-in (dlpocr.c, on Tesseract) at the path
# where ocr.Init looks for the plug-in on macOS. Run once, as root.
set -e
cd "$(dirname "$0")"
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y gcc pkg-config libtesseract-dev tesseract-ocr-eng
dir="/Library/Application Support/ContosoDesk/dlp/ocr"
mkdir -p "$dir"
gcc -shared -fPIC -O2 -Wall -o "$dir/dlpocr.so" dlpocr.c $(pkg-config --cflags --libs tesseract lept) -lpthread
