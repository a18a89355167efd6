/**
 * With the player's feet down, entering the window less than 6 pixels above posY and from 14 left
 * to 10 right of posX calls target.handleActivation once; leaving clears pressed for the next
 * press. target must be set first. drawSelf draws only while unpressed.
 */
public class Switch extends Actor {
   boolean pressed;
   Actor target;

   public Switch( boolean withData ) {
       if (withData) {
           this.loadData( "s", false, false );
       } else {
           this.copyFrom( Game.switchTemplate );
       }
       this.pressed = false;
       this.standing = false;
       this.falling = false;
   }

   final void update() {
       int pX = Game.player.posX;
       int pY = Game.player.posY;
       if (Game.player.feetDown) {
           if (pY < this.posY && pY > this.posY - 6 && pX > this.posX - 14 && pX < this.posX + 10) {
               if (!this.pressed) {
                   this.pressed = true;
                   this.target.handleActivation();
               }
           } else if (this.pressed) {
               this.pressed = false;
           }

       }
   }

   final void reset() {
       this.pressed = false;
   }

   final void drawSelf() {
       if (!this.pressed) {
           super.draw(0);
       }
   }
}
