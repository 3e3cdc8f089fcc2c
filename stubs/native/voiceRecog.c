/*
 * Stand-in for libvoiceRecog.so, the sound Wi-Fi library that MainApplication copies from the
 * assets and loads at start. The app calls nothing in it; loading it is all it needs.
 */
int voiceRecogVersion(void)
{
    return 1;
}
