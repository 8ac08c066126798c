package ru.altavan.app.widget
