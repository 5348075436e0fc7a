/*
 * getTableName yields "user" plus the id's last two digits: "1234567" gives "user67", and "10"
 * gives "user10".
 */
package ru.renlavex.guestforvk.backendless;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BLessManagerTest {

    @Test
    public void tableIsNamedAfterLastTwoDigitsOfVkId() {
        assertEquals("user67", BLessManager.getTableName("1234567"));
        assertEquals("user10", BLessManager.getTableName("10"));
    }
}
