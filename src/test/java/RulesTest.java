import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of stage 1's enemies and pickups: damage, the enemy's states, health limits. */
public class RulesTest {

    static Phone phone;
    static GameView game;

    /**
     * Both tests share one running game, so whatever one test leaves in its state, such as
     * position, health or pickups, is seen by the other.
     */
    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startAnew();
        game = phone.game;
        phone.toMainMenu();
        phone.newGame();
        phone.waitFor(() -> game.playerMode == 0, 3000);
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /** A strike takes the enemy's damage plus the weapon's; hurt, then dying, then dead with its herb. */
    @Test
    public void strikesHurtThenKillAndTheDeadDropTheirHerb() {
        short[] banth = game.world.entities[0];
        AnimationPlayer body = game.sprites[banth[1]][banth[2]];
        // Weapon 1 adds 20 to the enemy's 25: 100 - 45 = 55, then 55 - 25 = 30, and two more hits
        // bring health to 0.
        game.state.equippedWeapon = 1;
        game.world.damageEntity(0);
        game.state.equippedWeapon = 0;
        assertEquals(100 - 25 - 20, banth[7]);
        assertEquals(9, banth[6]);
        assertEquals(8 + banth[15], body.getFrameIndex());
        game.world.damageEntity(0);
        assertEquals(30, banth[7]);
        assertEquals(9, banth[6]);
        game.world.damageEntity(0);
        game.world.damageEntity(0);
        assertEquals(0, banth[7]);
        assertEquals(10, banth[6]);
        assertEquals(6 + banth[15], body.getFrameIndex());
        // Moving away lets the banth finish dying out of the player's reach.
        game.playerX = 300 << 8;
        phone.waitFor(() -> banth[6] == 11, 3000);
        phone.waitFor(() -> game.itemPlayers[0][0].getFrameIndex() == 4, 1000);
        game.health = 90;
        // The player stands 10 pixels before the body, where the dropped herb is picked up.
        game.playerX = (banth[4] + game.world.bodyOffsetX(0) - 10) << 8;
        phone.waitFor(() -> banth[22] == 1, 1000);
        assertEquals(100, game.health);
        phone.waitFor(() -> banth[16] == 1, 2000);
    }

    /** A herb heals by its value up to 100, or 150 with the armour. */
    @Test
    public void herbsHealUpToTheMaximum() {
        // With the extra item the limit is 150, so 140 plus a herb stops at 150; the flag is reset
        // for the other test.
        game.hasExtraItem = true;
        game.health = 140;
        game.playerX = 290 << 8;
        phone.waitFor(() -> game.itemData[0][4] == -1, 2000);
        assertEquals(150, game.health);
        game.hasExtraItem = false;
    }
}
