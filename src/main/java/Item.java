import javax.microedition.lcdui.Image;

/**
 * Pickup whose effect depends on kind; kinds 0 to 2 hand control to the player through act changes
 * and set owner.
 */
public class Item extends Actor {
   int kind;
   boolean triggered;

   public Item( boolean withData ) {
       if (withData) {
           this.load( "i", false, false );
       } else {
           this.cloneFrom( Game.itemTemplate );
       }
   }

   final void update() {
       if (this.hidden || this.triggered) {
           return;
       }
       super.update();
       int pX = Game.player.posX;
       int pY = Game.player.posY;
       // The player must stand idle within 13 pixels horizontally and within a small vertical band
       // of the item.
       if (Game.player.alive && Game.player.act == 0 && pX >= this.posX - 13 && pX <= this.posX + 13 && pY <= this.posY + 2 && pY >= this.posY - 1) {
           // More than 4 pixels to one side, the player must face the item.
           if (pX > this.posX + 4) {
               if (Game.player.faceDir == 0) {
                   return;
               }
           } else if (pX < this.posX - 4 && Game.player.faceDir != 0) {
               return;
           }
           switch (this.kind) {
           case 0:
               // Kind 0 is refused at hp 5, and kind 2 at hp 3 or more; kinds 0 to 2 are also
               // refused while soundOn is false.
               if (Game.player.hp != 5 && Game.soundOn) {
                   Game.player.changeAct(25, 25);
                   Game.player.owner = this;
                   this.triggered = true;
               }
               break;
           case 1:
               if (Game.soundOn) {
                   Game.player.changeAct(26, 25);
                   Game.player.owner = this;
                   this.triggered = true;
               }
               break;
           case 2:
               if (Game.player.hp < 3 && Game.soundOn) {
                   Game.player.changeAct(24, 25);
                   Game.player.owner = this;
                   this.triggered = true;
               }
               break;
           case 3:
               this.hidden = true;
               break;
           default:
               break;
           }
       }

       // Kind 3 also hides once the player is within 5 pixels horizontally and 16 vertically of
       // the level exit.
       if (pX >= Game.level.exitTileX - 5 && pX <= Game.level.exitTileX + 5 && pY <= Game.level.exitTileY + 16 && pY >= Game.level.exitTileY - 16 && this.kind == 3) {
           this.hidden = true;
       }

   }

   final void reset() {
       this.hidden = false;
       this.triggered = false;
   }

   final void render(int face) {
       if (this.kind == 3) {
           // Kind 3 draws from Game.images[15], restoring its own image afterwards.
           Image saveImg = this.img;
           this.img = Game.images[15];
           super.render(0);
           this.img = saveImg;
       } else {
           super.render(0);
       }
   }
}
