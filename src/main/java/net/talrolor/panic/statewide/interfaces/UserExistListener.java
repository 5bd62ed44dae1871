/*
 * Callback reporting whether a user exists, together with an int position value.
 */
package net.talrolor.panic.statewide.interfaces;

public interface UserExistListener {
    void isUserExist(boolean userPresent, int selected_position);
}
