/*
 * Pickup tested against the player each update; kinds 0 to 2 set triggered, which stops its
 * updates until reset, while kind 3 disables itself on contact or near the level's respawn tile
 * and draws with Game.images[15].
 */
import javax.microedition.lcdui.Image;

/**
 * Pickup whose effect depends on kind; kinds 0 to 2 hand control to the player through state
 * changes and set its potion.
 */
public class Item extends Actor {
   int kind;
   boolean triggered;

   public Item( boolean withData ) {
       if (withData) {
           this.loadData( "i", false, false );
       } else {
           this.copyFrom( Game.itemTemplate );
       }
   }

   final void update() {
       if (this.disabled || this.triggered) {
           return;
       }
       super.update();
       int pX = Game.player.posX;
       int pY = Game.player.posY;
       // Window: within 13 pixels of posX and from 1 above to 2 below posY, with the player in
       // state 0.
       if (Game.player.feetDown && Game.player.state == 0 && pX >= this.posX - 13 && pX <= this.posX + 13 && pY <= this.posY + 2 && pY >= this.posY - 1) {
           // More than 4 pixels right the player must be mirrored, more than 4 left facing 0, so
           // it faces the item; within 4 either facing works.
           if (pX > this.posX + 4) {
               if (Game.player.facing == 0) {
                   return;
               }
           } else if (pX < this.posX - 4 && Game.player.facing != 0) {
               return;
           }
           switch (this.kind) {
           case 0:
               // Kind 0 is refused at health 5, and kind 2 at health 3 or more; kinds 0 to 2 are drunk
               // only while Down is held.
               if (Game.player.health != 5 && Game.downHeld) {
                   Game.player.setState(25, 25);
                   Game.player.potion = this;
                   this.triggered = true;
               }
               break;
           case 1:
               if (Game.downHeld) {
                   Game.player.setState(26, 25);
                   Game.player.potion = this;
                   this.triggered = true;
               }
               break;
           case 2:
               if (Game.player.health < 3 && Game.downHeld) {
                   Game.player.setState(24, 25);
                   Game.player.potion = this;
                   this.triggered = true;
               }
               break;
           case 3:
               this.disabled = true;
               break;
           default:
               break;
           }
       }

       // Runs even when the window test fails: kind 3 disables within 5 pixels across and 16 up or
       // down of the respawn tile.
       if (pX >= Game.level.respawnTileX - 5 && pX <= Game.level.respawnTileX + 5 && pY <= Game.level.respawnTileY + 16 && pY >= Game.level.respawnTileY - 16 && this.kind == 3) {
           this.disabled = true;
       }

   }

   final void reset() {
       this.disabled = false;
       this.triggered = false;
   }

   /**
    * The layer argument is ignored, so the item shows only when its own layer is 0; the swapped
    * image is restored for later draws.
    */
   final void draw(int layer) {
       if (this.kind == 3) {
           Image saveImg = this.image;
           this.image = Game.images[15];
           super.draw(0);
           this.image = saveImg;
       } else {
           super.draw(0);
       }
   }
}
