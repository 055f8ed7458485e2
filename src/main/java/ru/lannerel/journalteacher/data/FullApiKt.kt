package ru.lannerel.journalteacher.data
