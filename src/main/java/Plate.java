public class Plate extends Actor {
   public Plate( boolean withData ) {
       if (withData) {
           this.loadData( "b", false, false );
       } else {
           this.copyFrom( Game.plateTemplate );
       }
       this.standing = false;
       this.falling = false;
   }

   /**
    * Only checks for contact while on screen and resting on frame 0.
    */
   final void update() {
       super.update();
       if (this.isOutOfView()) {
           return;
       }
       if (Game.player.state == 11) {
           this.direction = 0;
       } else if (Game.player.posX > this.posX) {
           this.direction = 0;
       } else {
           this.direction = 1;
       }
       int layerCount = Game.level.renderLayerCount;
       if (this.frameIndex == 0) {
           for (int i = 0; i < layerCount; ++i) {
               Actor layer = Game.level.renderLayers[i];
               int layerX = layer.posX;
               int layerY = layer.posY;
               int left = 8;
               int right = 2;
               if (layer.health > 0) {
                   // Index 0 is given a wider reach on its facing side while the player is
                   // attacking.
                   if (i == 0 && Game.player.attacking) {
                       if (layer.facing == 0) {
                           left = 16;
                       } else {
                           right = 12;
                       }
                   }
                   // Actors flagged busy, or with no hp left, are skipped.
                   if (layerX > this.posX - left && layerX < this.posX + right && layerY > this.posY - 8 && layerY < this.posY + 3 && !layer.busy) {
                       layer.onTouch();
                   }
               }
           }
       }
   }
}
