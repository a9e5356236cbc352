/*
 * Lets a library list ask its host to open a folder, set the title or pop levels.
 */
package com.obtazo.nmh.streamingapp.common;

/**
 * The host of a library list: opens a folder in place, shows its title, goes back levels.
 */
public interface FragmentChangedInterface {
    void changed2Fragment(MediaNode node);

    void titleChanged(String title);

    void popFragement(int levels);
}
