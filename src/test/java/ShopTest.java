/*
 * Checks buying weapon upgrades with coins, buying coin packs and the game without billing,
 * through screen numbers, coin counts and saved state. Each test starts a fresh phone through
 * toMainMenu and stop shuts it; the upgrade test swaps in a restarted phone to read back what was
 * saved.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 16, 18 and 20: upgrades, the coin shop, and the game without in-app billing. */
public class ShopTest {

    Phone phone;
    GameView game;

    @After
    public void stop() {
        phone.stop();
    }

    void toMainMenu(String... overrides) throws Exception {
        phone = Phone.startAnew(overrides);
        game = phone.game;
        phone.toMainMenu();
    }

    /** Job 16: a weapon is bought with coins, equipped and saved; too few coins lead to the shop. */
    @Test
    public void upgradesAreBoughtWithCoins() throws Exception {
        toMainMenu();
        // Coins start at 100 and each weapon costs 50, so weapons 1 and 2 leave 50 and then 0, and
        // weapon 3 cannot be paid for and leads to shop screen 53.
        for (int weapon = 1; weapon <= 3; weapon++) {
            phone.select(6);
            assertEquals(39, game.state.SCREEN);
            phone.press(Phone.LSK);
            assertEquals(37, game.state.SCREEN);
            // The cursor starts on slot 1, so weapon n needs n - 1 presses of RIGHT.
            for (int i = 1; i < weapon; i++) {
                phone.press(Phone.RIGHT);
            }
            assertEquals(weapon, game.state.selectedSlot);
            phone.press(Phone.LSK);
            assertEquals(54, game.state.SCREEN);
            phone.press(Phone.LSK);
            if (weapon < 3) {
                assertEquals(4, game.state.SCREEN);
                assertEquals(100 - 50 * weapon, game.coins);
                assertEquals(2, game.state.weaponStates[weapon][0]);
                assertEquals(weapon, game.state.equippedWeapon);
            }
        }
        assertEquals(53, game.state.SCREEN);
        assertTrue(game.state.returnToShop);
        phone.stop();
        // Restarting with start reads back what was saved: 0 coins, 3 owned weapons and weapon 2's
        // state.
        phone = Phone.start();
        game = phone.game;
        assertEquals(0, game.coins);
        assertEquals(3, game.state.ownedWeapons);
        assertEquals(2, game.state.weaponStates[2][0]);
    }

    /** Job 18: a coin pack is added and the game returns to where the shop was opened. */
    @Test
    public void shopAddsThePackAndReturns() throws Exception {
        toMainMenu();
        phone.select(7);
        assertEquals(53, game.state.SCREEN);
        phone.press(Phone.DOWN);
        assertEquals(1, game.state.rowSelection);
        phone.press(Phone.LSK);
        assertEquals(55, game.state.SCREEN);
        phone.press(Phone.LSK);
        // Row 1's pack raises the starting 100 coins to 350.
        assertEquals(350, game.coins);
        assertEquals(41, game.state.SCREEN);
        phone.press(Phone.LSK);
        assertEquals(4, game.state.SCREEN);
        game.coins = 0;
        // With coins at 0, buying weapon 1 cannot be paid and opens the shop; buying there ends
        // with 100 coins and returns to screen 37, where the shop was opened.
        game.state.syncMoney((byte) 0, 3, 7);
        phone.select(6);
        phone.press(Phone.LSK);
        phone.press(Phone.LSK);
        phone.press(Phone.LSK);
        assertEquals(53, game.state.SCREEN);
        phone.press(Phone.LSK);
        phone.press(Phone.LSK);
        assertEquals(100, game.coins);
        assertEquals(37, game.state.SCREEN);
    }

    /** Job 20: without in-app billing every unit is unlocked and continuing is free. */
    @Test
    public void withoutBillingAllIsFree() throws Exception {
        toMainMenu("InAppBilling: No");
        phone.select(5);
        phone.press(Phone.RSK);
        phone.move(Phone.RIGHT);
        assertEquals(8, game.state.selectedOption);
        phone.move(Phone.RIGHT);
        phone.newGame();
        assertEquals(5, game.state.ownedWeapons);
        assertEquals(3, game.state.ownedCompanions);
        assertEquals(1, game.state.companionStates[2][0]);
        // Zero health and player mode 7 lead to screen 26; continuing reaches screen 11 with the
        // 100 coins untouched, so continuing cost nothing.
        game.health = 0;
        game.setPlayerMode((byte) 7, game.facing, 0);
        phone.waitForScreen(26, 3000);
        phone.press(Phone.LSK);
        assertEquals(11, game.state.SCREEN);
        assertEquals(100, game.coins);
    }
}
