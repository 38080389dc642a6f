// Rotte visitate (hash): goBackIfPossible torna indietro finché ce n'è una precedente.
var storia = [location.hash];
function mostraRotta() { document.getElementById('rotta').textContent = location.hash; }
window.onhashchange = function () {
  if (storia.length > 1 && storia[storia.length - 2] === location.hash) { storia.pop(); } else { storia.push(location.hash); }
  mostraRotta();
};
function goBackIfPossible() {
  if (storia.length > 1) { history.back(); return true; }
  return false;
}
window.onload = mostraRotta;
